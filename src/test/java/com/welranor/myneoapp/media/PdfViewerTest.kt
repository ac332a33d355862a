/*
 * Tests PdfViewerActivity, reached either from a document row in the media screen or started
 * directly with a "link" extra. With a "path" extra, the viewer loads the file through the Google
 * Docs gview URL with the path URI-encoded. That same URL is what the share and open entries in
 * the More dialog send. With a "link" extra, the link itself is loaded and shared. One step also
 * gives the WebViewClient a sub-resource error to check that the page stays loaded.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend.subResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest : MediaTestBase() {

    @Test
    fun aDocumentOpensInTheViewerAndShareAndOpenSendTheirIntents() {
        val media = openMedia("ENG,")
        firstItem(media.findViewById(R.id.recyclerViewBrochuresRoot), R.id.recyclerViewBrochuresChild).performClick()
        val open = nextStarted(media)
        assertEquals(PdfViewerActivity::class.java.name, open.component!!.className)

        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, open).setup().get()
        assertTrue(open.getStringExtra("path")!!.endsWith("/files/document.pdf"))
        // Uri.encode escapes the reserved characters in the path (":" becomes %3A, "/" becomes
        // %2F) before it is appended after url=, so the whole file URL travels as one query value.
        val page = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(open.getStringExtra("path"))
        val web = viewer.findViewById<WebView>(R.id.webView)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // A missing image of the page leaves the document shown.
        shadowOf(web).webViewClient.onReceivedError(web, subResource, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "not found"
        })
        // The last loaded URL is still the gview page after the error.
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals("Study guide", viewer.findViewById<TextView>(R.id.textView).text.toString())

        viewer.findViewById<android.view.View>(R.id.buttonMore).performClick()
        // The More button opens a dialog; its share entry starts a chooser around an ACTION_SEND
        // intent.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.share).performClick()
        val share = nextStarted(viewer).chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the gview URL, not the raw file path.
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT))

        viewer.findViewById<android.view.View>(R.id.buttonMore).performClick()
        // The open entry starts a chooser around an ACTION_VIEW intent whose data is the same
        // gview URL.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.open).performClick()
        val view = nextStarted(viewer).chosen()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(page, view.dataString)
    }

    @Test
    fun aDocumentOpenedByItsLinkSharesThatLink() {
        val link = "https://docs.example/guide.pdf"
        // Only "link" is set, with no "path", so no gview wrapping is expected.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(app, PdfViewerActivity::class.java).putExtra("link", link)).setup().get()
        assertEquals(link, shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        viewer.findViewById<android.view.View>(R.id.buttonMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.share).performClick()
        assertEquals(link, nextStarted(viewer).chosen().getStringExtra(Intent.EXTRA_TEXT))
    }
}
