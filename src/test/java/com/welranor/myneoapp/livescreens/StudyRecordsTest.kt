/*
 * Opens StreamingActivity from the live link and clicks the study-records switch. The first click
 * shows the overlay and fills it with the signed-in account's figures, which arrive
 * asynchronously; the second click hides it.
 */
package com.welranor.myneoapp.livescreens

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.welranor.myneoapp.R
import com.welranor.myneoapp.StreamingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The study-records switch of a live session shows the account's study and weekly progress. */
@RunWith(RobolectricTestRunner::class)
class StudyRecordsTest : LiveTestBase() {

    @Test
    fun switchShowsTheAccountsStudyAndWeeklyPoints() {
        grantCameraAndMicrophone()
        val intent = liveLink(StreamingActivity::class.java, "session_type=opentok&session_id=s-6&session_token=tok-1")
        val live = Robolectric.buildActivity(StreamingActivity::class.java, intent).setup().get()
        live.view<SwitchCompat>(R.id.btnSwitch).performClick()
        // The wait keys on the weekly text; the other fields are asserted right after, as already
        // filled.
        waitUntil("weekly progress shown") { live.view<TextView>(R.id.tvWeeklyTarget).text == "120/200" }
        assertEquals(View.VISIBLE, live.view<FrameLayout>(R.id.layoutStudyRecords).visibility)
        assertEquals("340/600", live.view<TextView>(R.id.tvStudyPoints).text)
        assertEquals("60/150", live.view<TextView>(R.id.tvCoachingPoints).text)
        // Comprehension is shown as a percentage with two decimal places.
        assertEquals("82.35%", live.view<TextView>(R.id.tvComprehension).text)
        live.view<SwitchCompat>(R.id.btnSwitch).performClick()
        // The second click hides the overlay as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, live.view<FrameLayout>(R.id.layoutStudyRecords).visibility)
    }
}
