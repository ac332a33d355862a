package com.welranor.myneoapp.media

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.welranor.myneoapp.R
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
        val page = "https://docs.google.com/gview?embedded=true&url=" + open.getStringExtra("path")
        assertTrue(page.endsWith("/files/document.pdf"))
        assertEquals(page, shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Study guide", viewer.findViewById<TextView>(R.id.textView).text.toString())

        viewer.findViewById<android.view.View>(R.id.buttonMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.share).performClick()
        val share = nextStarted(viewer).chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT))

        viewer.findViewById<android.view.View>(R.id.buttonMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.open).performClick()
        val view = nextStarted(viewer).chosen()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(page, view.dataString)
    }
}
