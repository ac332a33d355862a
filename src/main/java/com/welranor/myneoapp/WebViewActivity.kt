/*
 * Sets up one WebView screen: onCreate reads the "type" extra into isEula, fills the title bar,
 * configures the view in initWebView, and only then loads GlobalVar.URL_NOW. While a root page
 * loads, a loading dialog is shown, and it is dismissed when the page finishes or fails.
 * Main-frame errors and timeouts both go through showError, which replaces the dialog with a long
 * error toast. Back first walks the WebView's own history and leaves the activity only when no
 * earlier page is left.
 */
package com.welranor.myneoapp

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.TimeoutWebViewClient

/**
 * Shows GlobalVar.URL_NOW under GlobalVar.WEBVIEW_TITLE. The EULA and privacy links (extra
 * "type" = "eula") set no title: the page's own title is shown instead.
 */
class WebViewActivity : AppCompatActivity() {
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    private var isEula = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Both helpers must exist before loadUrl below, because the page callbacks set up in
        // initWebView use them.
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        isEula = intent.getStringExtra("type") == "eula"
        // A EULA screen starts with an empty title, which onReceivedTitle fills once the page
        // reports one.
        findViewById<TextView>(R.id.textViewTitle).text = if (isEula) "" else GlobalVar.WEBVIEW_TITLE
        initWebView()
        // The on-screen back button goes through onBackPressed, so it also steps back through
        // pages before closing.
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { onBackPressed() }
        findViewById<WebView>(R.id.webView).loadUrl(GlobalVar.URL_NOW)
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun initWebView() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A null title is ignored, and non-EULA screens keep WEBVIEW_TITLE whatever the
                // page is called.
                if (isEula && title != null) findViewById<TextView>(R.id.textViewTitle).text = title
            }
        }
        webView.webViewClient = object : TimeoutWebViewClient(PAGE_TIMEOUT) {
            override fun onRootPageStarted(view: WebView?, url: String?) {
                super.onRootPageStarted(view, url)
                // Skips showing the dialog when the activity is finishing. The isShowing check
                // keeps a second root load from showing it twice.
                if (!isFinishing && !loadingDialog.isShowing) loadingDialog.show()
            }

            override fun onRootPageFinished(view: WebView?, url: String?) {
                super.onRootPageFinished(view, url)
                if (loadingDialog.isShowing) loadingDialog.dismiss()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Failed sub-resources such as images or scripts are ignored. When the error has
                // no description, the page_load_failed string is shown instead.
                if (request == null || request.isForMainFrame) showError(error?.description?.toString() ?: getString(R.string.page_load_failed))
            }

            override fun onTimeout(view: WebView?, url: String?, timeout: Long) {
                // Stops the page before the timeout message, so a late answer does not keep
                // loading behind the toast.
                view?.stopLoading()
                showError(getString(R.string.page_load_timeout))
            }
        }
    }

    private fun showError(message: String) {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
        // runOnUiThread runs the toast at once on the UI thread and posts it from any other
        // thread.
        if (!isFinishing) runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
    }

    companion object {
        /**
         * The limit given to TimeoutWebViewClient for each page load.
         */
        private const val PAGE_TIMEOUT: Long = 30000
    }
}
