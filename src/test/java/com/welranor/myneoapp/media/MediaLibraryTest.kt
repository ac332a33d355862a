/*
 * Tests MediaActivityNew, whose documents and videos tabs show items grouped by language in nested
 * RecyclerViews. openMedia stores a comma-separated language list in SessionManager before the
 * screen loads. groups() walks each root row, reads the header and the titles in the row's child
 * list, and drops rows whose header is not visible. Other tests cover the share long-press and a
 * request the server refuses.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest : MediaTestBase() {

    /** Titles of the groups shown in a root list, with the titles in each group. */
    private fun groups(list: RecyclerView) = list.rows().mapNotNull { row ->
        val video = list.id == R.id.recyclerViewVideoRoot
        // Both tabs use the same root row shape with different view ids, chosen here from the
        // list's own id.
        val header = row.findViewById<TextView>(if (video) R.id.textViewVideoRoot else R.id.textViewBrochuresRoot)
        val child = row.findViewById<RecyclerView>(if (video) R.id.recyclerViewVideoChild else R.id.recyclerViewBrochuresChild)
        // A row whose header is hidden counts as no group and is dropped by mapNotNull.
        if (header.visibility != View.VISIBLE) null
        else header.text.toString() to child.rows().map { it.findViewById<TextView>(R.id.textViewTitle).text.toString() }
    }

    @Test
    fun documentsAndVideosAreGroupedInTheChosenLanguagesOrder() {
        // Groups follow the stored order, not a fixed one: with "ITA,ENG," Italian comes before
        // English. The trailing comma is part of the stored format.
        val activity = openMedia("ITA,ENG,")
        assertEquals(listOf("Italian" to listOf("Guida allo studio"), "English" to listOf("Study guide")),
            groups(activity.findViewById(R.id.recyclerViewBrochuresRoot)))
        activity.findViewById<TabHost>(R.id.tabHost).currentTab = 1
        activity.layOut()
        // Only an English group appears on the video tab although Italian was also chosen, so a
        // language with no videos gets no group at all.
        assertEquals(listOf("English" to listOf("Getting started")), groups(activity.findViewById(R.id.recyclerViewVideoRoot)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textViewVideoNoDataMessage).visibility)
    }

    @Test
    fun aTabWithNothingInTheChosenLanguagesShowsItsNoDataText() {
        // With only "IND," chosen, the documents tab still has content and hides its message,
        // while the video tab shows its no-data text.
        val activity = openMedia("IND,")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textViewBrochuresNoDataMessage).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textViewVideoNoDataMessage).visibility)
    }

    @Test
    fun longPressSharesTheItemsPath() {
        val activity = openMedia("ENG,")
        firstItem(activity.findViewById(R.id.recyclerViewBrochuresRoot), R.id.recyclerViewBrochuresChild).performLongClick()
        val share = nextStarted(activity).chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The subject is the item title followed by a newline.
        assertEquals("Study guide\n", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/files/document.pdf"))
    }

    @Test
    fun aRefusedRequestShowsTheServersMessage() {
        // The server refuses the token "expired-token", which exercises the failure path.
        SessionManager(app).createLoginSession("expired-token", "anna@example.com")
        val activity = Robolectric.buildActivity(MediaActivityNew::class.java).setup().get()
        waitUntil("error toast") { ShadowToast.getLatestToast() != null }
        // The toast uses a custom view, so its text is read from txtMessage. It carries the
        // server's own message.
        assertEquals("Unauthenticated.", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.txtMessage).text.toString())
        // On failure the root list is never bound.
        assertNull(activity.findViewById<RecyclerView>(R.id.recyclerViewBrochuresRoot).adapter)
    }
}
