/*
 * Shows the sign-up web page in a WebView on a loading screen. The view is hidden while a page
 * loads and shown again once it finishes or reports an error. initListener installs the
 * WebViewClient before initContent loads the page, so the first load already drives the loading
 * dialog. The close button and back both return to FirstScreenActivity and finish this screen.
 */
package com.welranor.myneoapp.signupsignin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.R
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.LoadingDialog

class SignUpActivity : AppCompatActivity() {
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        loadingDialog = LoadingDialog(this)
        initLayout()
        initListener()
        initContent()
    }

    override fun onBackPressed() {
        startActivity(Intent(this, FirstScreenActivity::class.java))
        finish()
    }

    fun initLayout() {
        // The dialog shows before any page starts loading, so the screen is covered even before
        // onPageStarted first fires.
        loadingDialog.show()

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT);
        findViewById<WebView>(R.id.webView).clearHistory();
    }

    fun initListener() {
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            startActivity(Intent(this, FirstScreenActivity::class.java))
            finish()
        }

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // No dialog is shown once the activity is finishing. The view is hidden in either
                // case.
                if (!this@SignUpActivity.isFinishing) {
                    loadingDialog.show()
                }
                view.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Each page start hides the view and each finish shows it again, so a redirect
                // repeats the hide-and-show cycle.
                view.visibility = View.VISIBLE
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // An error also makes the view visible and closes the dialog, so the screen does
                // not stay blank behind the loader.
                view.visibility = View.VISIBLE
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    fun initContent() {
        // Runs after initListener, so this load already goes through the client above.
        findViewById<WebView>(R.id.webView).loadUrl("https://portal.example")
    }
}
