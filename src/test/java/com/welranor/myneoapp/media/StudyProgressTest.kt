/*
 * Tests StudyProgressActivity, which shows points, certification level, rows of progress dots and
 * a live-session link. open waits until the total points text has been filled from the backend.
 * dots reads the resource each dot ImageView's drawable was created from. Depending on
 * StudyProgress.upcomingCoachSessions, the live link either starts an external ACTION_VIEW URL
 * ending in webview/0, or opens WebViewActivity with a URL ending in webview/1 and a title passed
 * through GlobalVar.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.studyprogress.StudyProgressActivity
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyProgressTest : MediaTestBase() {

    private fun open(): StudyProgressActivity {
        val activity = Robolectric.buildActivity(StudyProgressActivity::class.java).setup().get()
        // The total is empty until the network call has completed and filled it.
        waitUntil("progress shown") { activity.findViewById<TextView>(R.id.textViewTotalPoints).text.isNotEmpty() }
        return activity
    }

    private fun dots(activity: StudyProgressActivity, container: Int) =
        activity.findViewById<LinearLayout>(container).let { row ->
            (0 until row.childCount).map { shadowOf((row.getChildAt(it) as ImageView).drawable).createdFromResId }
        }

    @Test
    fun showsTheAccountsPointsAndDotsAndTheLiveLinkOpensTheLivePage() {
        val activity = open()
        // The three figures agree: 340 study points plus 60 coach points make the 400 total.
        assertEquals("400 pts", activity.findViewById<TextView>(R.id.textViewTotalPoints).text.toString())
        assertEquals("340", activity.findViewById<TextView>(R.id.textViewStudyPoints).text.toString())
        assertEquals("60", activity.findViewById<TextView>(R.id.textViewCoachPoints).text.toString())
        assertEquals("A2", activity.findViewById<TextView>(R.id.textViewCertificationLevel).text.toString())
        // Each row has four dots in order. The study row expects two coach icons, then one open
        // dot and one off dot; the coach row has a fail dot in second place.
        assertEquals(listOf(R.drawable.ic_progresscoach, R.drawable.ic_progresscoach, R.drawable.progressopen, R.drawable.progressoff),
            dots(activity, R.id.studyDotContainer1))
        assertEquals(listOf(R.drawable.ic_progresscoach, R.drawable.progressfail, R.drawable.progressopen, R.drawable.progressoff),
            dots(activity, R.id.coachDotContainer1))

        activity.findViewById<LinearLayout>(R.id.linearLayoutLiveSession).performClick()
        val live = nextStarted(activity)
        val session = SessionManager(app)
        assertEquals(Intent.ACTION_VIEW, live.action)
        // The external URL is the GL base URL, then the session token, then the username and
        // webview/0.
        assertEquals(GlobalVar.getUrl("GET_LIVE_URL", "GL") + session.getToken() + "/username/anna@example.com/webview/0", live.dataString)
    }

    @Test
    fun withNoUpcomingSessionTheLivePageOpensInsideTheApp() {
        val activity = open()
        // The click reads this static field when it happens, so clearing it after loading switches
        // the live link to its in-app branch.
        StudyProgress.upcomingCoachSessions = ""
        activity.findViewById<LinearLayout>(R.id.linearLayoutLiveSession).performClick()
        assertEquals(WebViewActivity::class.java.name, nextStarted(activity).component!!.className)
        // The URL and title reach WebViewActivity through the GlobalVar statics, which the test
        // reads back after the click.
        assertTrue(GlobalVar.URL_NOW, GlobalVar.URL_NOW.endsWith("/username/anna@example.com/webview/1"))
        assertEquals(activity.getString(R.string.live), GlobalVar.WEBVIEW_TITLE)
    }
}
