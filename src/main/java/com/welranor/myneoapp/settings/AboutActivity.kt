/*
 * Shows a static about page in a WebView by wrapping a fixed HTML fragment in a full document with
 * an embedded font and loading it from memory. onCreate must set the layout first and then create
 * the loading dialog, because the WebViewClient installed afterwards shows that dialog when a page
 * starts. It dismisses the dialog when the page finishes or its main document fails. While a page
 * loads the WebView is hidden, so a half-drawn page is never shown, and the back button simply
 * finishes the activity.
 */
package com.welranor.myneoapp.settings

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
import com.welranor.myneoapp.util.LoadingDialog

class AboutActivity: AppCompatActivity() {
    /**
     * Set in onCreate before the WebViewClient is installed; the client callbacks would throw if
     * it were still uninitialised.
     */
    lateinit var loadingDialog: LoadingDialog
    /**
     * Body fragment only; initContent adds the html, head and style wrapper. Each paragraph
     * carries inline styles, so it renders the same without an external stylesheet.
     */
    val data = "<div class='inner' style='display: flex;flex-direction: column;width: 100%;justify-content: center;align-items: center;'>" +
            "<h1 style='color: #555555; text-align: center;'>About neo brightpath</h1>" +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "&emsp;&emsp;Brightpath Learning Co., a California company, which owns, controls, manages, maintains, or hosts the name <b>neo</b>, the <b>neo System</b>," +
            "the <b>neo Web Portal, neo Mobile Portal, </b> the <b>neo Study App,</b> and other related products and services." +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "<b>neo System</b> is a ecosystem made up of English assessment and learning program, AI enhanced learning management system, licensed content, and online coaching." +
            " To use any part of the <b>neo System</b> an adequate internet connection is required." +
            "</p>" +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "<b>neo Study</b> app is an English learning mobile app which can be downloaded from the most popular mobile app stores." +
            " <b>neo Study</b> app content is licensed from <b>Lexora</b>. and is called from the cloud when needed by the app." +
            "</p>" +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "<b>neo Web Portal</b> is a website, accessible by visiting <a href='https://portal.example/' a target='_blank' style='color:rgb(255, 187, 0);'>portal.example</a>, " +
            "that has several functionalities, providing you English skill level assessment using our Placement Test (the <b>“PT”</b>), saving your <b>PT</b> result through registration, " +
            "an estimated level needed for your English goals, payment processing, edit and manage your account and purchase, and viewing your next English certificate level." +
            "</p>" +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "<b>neo Mobile Portal</b> is a mobile app called ‘myneo’, which can be downloaded from the most popular mobile app stores, " +
            "provides access to PT, download/launch of <b>neo Study</b>, access to <b>neo Live</b>, view current study records, neo System media, social media." +
            "</p>" +
            "<p class='body-p' style='color: #000;font-size: 0.9em;text-align: justify;'>" +
            "<b>neo Live</b> is an online platform for selecting coaches, booking/viewing/changing personalized synchronous coaching sessions, purchase/view tokens, view coaching history." +
            "</p>"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        loadingDialog = LoadingDialog(this)
        // Settings, then client, then content: loading before the client is set would skip the
        // dialog and hiding logic for the first page.
        initLayout()
        initListener()
        initContent()
    }

    fun initLayout(){
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // A transparent background lets the activity layout show behind the HTML, which sets no
        // page background of its own.
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT)
        // Clearing history means no earlier page is left to go back to within this view.
        findViewById<WebView>(R.id.webView).clearHistory()
    }

    fun initListener(){
        findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient(){
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingDialog.show()
                // Hidden with GONE, not INVISIBLE, so the view also gives up its layout space
                // until onPageFinished.
                view.visibility = View.GONE
            }
            override fun onPageFinished(view: WebView, url: String) {
                view.visibility = View.VISIBLE
                loadingDialog.dismiss()
            }
            // Only a failing main document blanks the page. Loading about:blank runs
            // onPageStarted and onPageFinished again, so the view ends visible, showing an
            // empty page.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                findViewById<WebView>(R.id.webView).loadUrl("about:blank")
                loadingDialog.dismiss()
            }
        }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
    }

    fun initContent(){
        val mimeType = "text/html"
        val encoding = "UTF-8"
        // The @font-face points at a font under the app's assets, and the body uses it at medium
        // size, justified, with data inserted between the body tags.
        val HTML = "<html><head><style type=\"text/css\">@font-face {font-family: cera_gr;src: url(\"file:///android_asset/fonts/cera_gr.otf\")}body {font-family: cera_gr;font-size: medium;text-align: justify;}</style></head><body>"+
                data+"</body></html>"
        // Both the base URL and the history URL are null; UTF-8 is given so the curly quotes in
        // data decode correctly.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, HTML, mimeType, encoding, null)
    }
}
