/*
 * Robolectric tests for EventActivity, EventDetailActivity and the Event JSON model. openEvents
 * builds the list screen, waits until the upcoming list is bound from the backend and lays it out.
 * The tests then read row titles per tab, tap or long-press a row, and follow the captured intent
 * into the detail screen or a share chooser. The last test parses JSON directly, with no screen.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TabHost
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.event.EventActivity
import com.welranor.myneoapp.event.EventDetailActivity
import com.welranor.myneoapp.model.Event
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventTest : MediaTestBase() {

    private fun openEvents(): EventActivity {
        val activity = Robolectric.buildActivity(EventActivity::class.java).setup().get()
        waitUntil("events loaded") { activity.findViewById<RecyclerView>(R.id.recyclerViewUpcoming).adapter != null }
        return activity.apply { layOut() }
    }

    /**
     * Reads the title of each attached row, in display order.
     */
    private fun titles(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.textViewTitle).text.toString() }

    @Test
    fun eventsShowInUpcomingAndRecentAndATapShowsTheDetail() {
        val events = openEvents()
        val upcoming = events.findViewById<RecyclerView>(R.id.recyclerViewUpcoming)
        assertEquals(listOf("Speaking club", "Exam tips"), titles(upcoming))
        // Tab 1 holds the recent list. The layout that follows is needed because the recent list
        // was hidden at the first layout and has no bound rows yet.
        events.findViewById<TabHost>(R.id.tabHost).currentTab = 1
        events.layOut()
        assertEquals(listOf("Welcome day"), titles(events.findViewById(R.id.recyclerViewRecent)))
        // The recent tab's no-data message is hidden once it has at least one event.
        assertEquals(View.GONE, events.findViewById<View>(R.id.textViewRecentNoDataMessage).visibility)

        upcoming.rows()[0].findViewById<View>(R.id.layoutContainer).performClick()
        val open = nextStarted(events)
        assertEquals(EventDetailActivity::class.java.name, open.component!!.className)
        // The detail screen is built from the captured intent, so it receives the same extras the
        // list row put in.
        val detail = Robolectric.buildActivity(EventDetailActivity::class.java, open).setup().get()
        assertEquals("Speaking club", detail.findViewById<TextView>(R.id.textViewTitle).text.toString())
        // The page is read from the last loadDataWithBaseURL call; the check pins the style
        // block's closing tags directly followed by the event's description as the body.
        val page = shadowOf(detail.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("body{color: #fff;}</style></head><body>Practise speaking with a coach.</body>"))
    }

    @Test
    fun longPressSharesTheEventsLink() {
        val events = openEvents()
        events.findViewById<RecyclerView>(R.id.recyclerViewUpcoming).rows()[0].findViewById<View>(R.id.layoutContainer).performLongClick()
        // chosen() unwraps the EXTRA_INTENT of the chooser intent that the long-press started.
        val share = nextStarted(events).chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://events.example/speaking-club", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aNullListIsReadAsEmpty() {
        // A null "upcoming" must read as an empty list rather than fail, while "recent" is still
        // parsed normally.
        val event = Event(JSONObject("""{"upcoming": null, "recent": [{"title": "Welcome day"}]}"""))
        assertEquals(0, event.upcoming.size)
        assertEquals("Welcome day", event.recent[0].title)
    }
}
