/*
 * Starts a timeout when a WebView top-level load begins and cancels it when that load finishes,
 * including any nested starts. It counts onPageStarted and onPageFinished calls. The start that
 * moves the count off zero fires onRootPageStarted, and the finish that brings it back to zero
 * fires onRootPageFinished. The timer runs on the main looper, so onTimeout is called on the main
 * thread.
 */
package com.welranor.myneoapp.util

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

abstract class TimeoutWebViewClient(private val timeout: Long) : WebViewClient() {
    private var loadingPagesCount = 0
    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var timeoutRunnable: Runnable

    protected abstract fun onTimeout(view: WebView?, url: String?, timeout: Long)
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Post-increment compares the old value, so only the move from 0 to 1 fires the root hook.
        // For example, start, start, finish, finish gives counts 1, 2, 1, 0, with root hooks at
        // the first and last calls.
        if (loadingPagesCount++ == 0) {
            onRootPageStarted(view, url)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // An error may already have reset the count, so it stops at zero.
        loadingPagesCount = maxOf(loadingPagesCount - 1, 0)
        if (loadingPagesCount == 0) {
            onRootPageFinished(view, url)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Forcing zero means the next onPageFinished ends the root load and cancels the timer,
        // even if nested starts were still pending.
        loadingPagesCount = 0
    }

    protected open fun onRootPageStarted(view: WebView?, url: String?) {
        // A timeout of zero or less disables the timer. Subclasses that override either root hook
        // must call super to keep starting and cancelling the timer.
        if (timeout > 0) {
            val r = Runnable { onTimeout(view, url, timeout) }
            timeoutRunnable = r
            timeoutHandler.postDelayed(r, timeout)
        }
    }

    protected open fun onRootPageFinished(view: WebView?, url: String?) {
        // No runnable is scheduled when the timeout is disabled
        if (::timeoutRunnable.isInitialized) {
            // Holds only the runnable from the latest root start; removing one that has already
            // run has no effect.
            timeoutHandler.removeCallbacks(timeoutRunnable)
        }
    }
}
