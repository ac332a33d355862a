/*
 * Shows one event's thumbnail, title and HTML description, all read from the extras of the
 * launching intent. The WebView client hides the WebView behind the loading dialog while a page
 * loads and shows it again when loading finishes. A main-frame load error blanks the page and
 * shows an error toast. onCreate must set the content view first, because every later step reaches
 * its views from that layout.
 */
package com.welranor.myneoapp.event

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import kotlinx.android.synthetic.main.activity_event_detail.*

class EventDetailActivity : AppCompatActivity() {
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initLayout()
        initListener()
        initContent()
    }

    fun initMandatory() {
        setContentView(R.layout.activity_event_detail)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
    }

    fun initLayout() {
        webView.settings.javaScriptEnabled = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.allowFileAccess = true            // allow webView to access files
        webView.settings.loadWithOverviewMode = true       // load content with scaling out (zooming out to fit the webview display size)
        webView.setBackgroundColor(Color.TRANSPARENT)               // set webView background to be transparent
        webView.clearHistory()
        textView.text = "Events"
    }

    fun initListener() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // show the loading dialog while the page loads
                loadingDialog.show()
                // Hiding the WebView during loading keeps a half-rendered page out of sight until
                // onPageFinished makes it visible again.
                view.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                // close the loading dialog when done loading the page
                view.visibility = View.VISIBLE
                loadingDialog.dismiss()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors from images, scripts or other subresources are ignored; only a failure of
                // the page itself is handled.
                if (!request.isForMainFrame) return
                webView.loadUrl("about:blank")
                runOnUiThread(messageToast.getMessageToastRunnable("Failed to view pdf", MessageToast.ERROR, MessageToast.SHORT))
                loadingDialog.dismiss()
            }
        }
        buttonBack.setOnClickListener { finish() }
    }

    fun initContent() {
        // Each extra is optional. A missing one leaves that view as the layout defines it.
        if (intent.hasExtra("image")) {
            Glide.with(this).load(intent.getStringExtra("image")).into(imageViewThumbnail)
        }
        if (intent.hasExtra("title")) {
            textViewTitle.text = intent.getStringExtra("title")
        }
        if (intent.hasExtra("description")) {
            // The description is wrapped in a minimal page whose CSS makes body text white. That
            // text shows over the transparent WebView background set in initLayout. For example, a
            // description of Hello becomes the page's body text Hello in white.
            val htmlPlain = "<html><head><style type=\"text/css\">body{color: #fff;}</style></head><body>" +
                    intent.getStringExtra("description") + "</body></html>"
            // With a null base URL, relative links or image paths inside the description have no
            // page address to resolve against.
            webView.loadDataWithBaseURL(null, htmlPlain, "text/html", "UTF-8", null)
        }
    }
}
