/*
 * Shows a PDF or page in a WebView. A non-empty link extra is loaded as is; otherwise path is
 * wrapped in a viewer URL. onCreate runs its four steps in order, so the WebView callbacks exist
 * before initContent starts any load. Those callbacks hide the WebView while loading and dismiss
 * the loading dialog on finish or failure. A bottom sheet offers sharing or opening the current
 * path.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_pdf_viewer.*
import kotlinx.android.synthetic.main.bottom_dialog_fragment.view.*

class PdfViewerActivity : AppCompatActivity() {

    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var path: String
    lateinit var link: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initLayout()
        initListener()
        initContent()
    }

    fun initMandatory() {
        setContentView(R.layout.activity_pdf_viewer)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The PDF is rendered through the Google Docs viewer inside the WebView
        path = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(intent.getStringExtra("path"))}"
        // With no link extra the template yields the text null, but initContent checks hasExtra
        // before it uses link.
        link = "${intent.getStringExtra("link")}"
    }

    fun initLayout() {
        // Stays up until onPageFinished or a main-frame error dismisses it.
        loadingDialog.show()
        webView.settings.javaScriptEnabled = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.allowFileAccess = true
        webView.settings.loadWithOverviewMode = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.clearHistory()
        // Default title; initContent replaces it when a title extra is present.
        textView.text = "PDF Viewer"
    }

    fun initListener() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Hidden while loading, so a half-drawn page is not shown; onPageFinished reveals
                // it again.
                view.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                view.visibility = View.VISIBLE
                loadingDialog.dismiss()
            }

            // A load error of the page itself blanks it, shows an error toast and closes the loading dialog.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                webView.loadUrl("about:blank")
                runOnUiThread(messageToast.getMessageToastRunnable("Failed to view pdf", MessageToast.ERROR, MessageToast.SHORT))
                loadingDialog.dismiss()
            }
        }
        buttonMore.setOnClickListener { showDialogNotificationAction() }
        buttonBack.setOnClickListener { finish() }
    }

    private fun showDialogNotificationAction() {
        try {
            val dialogView = layoutInflater.inflate(R.layout.bottom_dialog_fragment, null)
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(dialogView)
            // Not cancelable by back or outside taps, so one of the three buttons must close it.
            dialog.setCancelable(false)
            dialog.show()
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Clears the sheet container's default background so only the inflated layout's own
            // background shows.
            bottomSheet!!.background = null
            dialogView.share.setOnClickListener {
                dialog.dismiss()
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                // Share and open both use path: the Google Docs viewer URL, or the link when that is shown.
                shareIntent.putExtra(Intent.EXTRA_TEXT, path)
                startActivity(Intent.createChooser(shareIntent, "Share via"))
            }
            dialogView.open.setOnClickListener {
                dialog.dismiss()
                val browserIntent = Intent()
                browserIntent.action = Intent.ACTION_VIEW
                browserIntent.data = Uri.parse(path)
                // ACTION_VIEW on the URL, shown through a chooser so the user picks the app each
                // time.
                startActivity(Intent.createChooser(browserIntent, "Open With"))
            }
            dialogView.cancel.setOnClickListener {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun initContent() {
        when {
            // Reassigning path makes share and open use link. Example: with link "" and a path
            // extra, the first branch fails and the second loads the viewer URL.
            intent.hasExtra("link") && link != "" -> webView.loadUrl(link).also { path = link; Log.d("XXXURL", "link: ${intent.getStringExtra("link")}") }
            intent.hasExtra("path") -> webView.loadUrl(path).also { Log.d("XXXURL", "path: ${intent.getStringExtra("path")}") }
            else -> webView.loadUrl("about:blank")
        }
        if (intent.hasExtra("title")) textView.text = intent.getStringExtra("title")
    }

}
