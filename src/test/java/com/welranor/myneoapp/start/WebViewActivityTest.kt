/*
 * Robolectric tests for WebViewActivity. Each test opens the activity through open, which sets the
 * global title and URL and passes an optional "type" extra. It then calls the WebView's client
 * callbacks by hand through Robolectric shadows, because no real page loads. The tests check which
 * title the header shows. They also check that a page that starts but never finishes ends with the
 * loading dialog hidden and a toast, while a page that finishes leaves no toast.
 */
package com.welranor.myneoapp.start

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.util.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest : StartTestBase() {

    /**
     * The globals are set before setup() runs the activity lifecycle, so they are already in place
     * when the activity is created. A null type still puts the "type" key, with a null value.
     */
    private fun open(type: String?): WebViewActivity {
        GlobalVar.WEBVIEW_TITLE = "Contact"
        GlobalVar.URL_NOW = "https://app.example/contact-us"
        val intent = Intent(app, WebViewActivity::class.java).putExtra("type", type)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun eulaPagesShowThePagesOwnTitleOthersTheGivenOne() {
        assertEquals("Contact", open(null).view<TextView>(R.id.textViewTitle).text.toString())
        val eula = open("eula")
        // With type "eula" the header starts empty. It fills only when the chrome client's
        // onReceivedTitle reports the page's own title.
        assertEquals("", eula.view<TextView>(R.id.textViewTitle).text.toString())
        val web = eula.view<WebView>(R.id.webView)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "End User License Agreement")
        assertEquals("End User License Agreement", eula.view<TextView>(R.id.textViewTitle).text.toString())
    }

    @Test
    fun aPageThatNeverFinishesStopsWithAnError() {
        val activity = open(null)
        val web = activity.view<WebView>(R.id.webView)
        // The test expects the loading dialog to be showing as soon as the page start is reported.
        shadowOf(web).webViewClient.onPageStarted(web, GlobalVar.URL_NOW, null)
        assertTrue(activity.loadingDialog.isShowing)
        // idleFor moves the main looper's clock forward 31 seconds and runs every task posted with
        // a delay up to that. The timeout must therefore fire within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(activity.loadingDialog.isShowing)
        assertEquals("The page took too long to load", latestToastText())
    }

    @Test
    fun aPageThatFailsAndFinishesSetsNoTimeout() {
        val activity = open(null)
        val web = activity.view<WebView>(R.id.webView)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, GlobalVar.URL_NOW, null)
        // The error comes before the finish. With no toast after 31 seconds, a finished page must
        // clear the timeout even after an error. latestToastText gives null when no toast has
        // shown.
        client.onReceivedError(web, TestBackend.subResource, null)
        client.onPageFinished(web, GlobalVar.URL_NOW)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(null, latestToastText())
    }
}
