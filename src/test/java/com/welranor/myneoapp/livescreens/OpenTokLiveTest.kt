/*
 * Covers StreamingActivity in its OpenTok mode, opened through the portal live link with
 * session_type=opentok. The tests play the coach by calling the activity's stream, signal, error
 * and reconnect listener methods with SDK objects built by reflection. They read the outcome from
 * views, dialogs, the snackbar field and the backend's stored attendance. The main test runs one
 * session from join until the timer ends it; the others cover error retry, an unknown api_key,
 * reconnecting, the video warning and the denied-camera route through the app's settings page.
 */
package com.welranor.myneoapp.livescreens

import android.app.Activity
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.opentok.android.Session
import com.welranor.myneoapp.R
import com.welranor.myneoapp.StreamingActivity
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.util.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A live session over OpenTok, from the portal's live link. */
@RunWith(RobolectricTestRunner::class)
class OpenTokLiveTest : LiveTestBase() {

    private fun join(): StreamingActivity {
        grantCameraAndMicrophone()
        // api_key=1 is accepted, while 9 in unknownApiKeyNumberClosesTheScreen is refused.
        val intent = liveLink(StreamingActivity::class.java, "session_type=opentok&session_id=s-1&session_token=tok-1&api_key=1")
        return Robolectric.buildActivity(StreamingActivity::class.java, intent).setup().get()
    }

    @Test
    fun joinsPublishesShowsTheCoachAndShareChatsAndEndsOnTheTimer() {
        val live = join()
        val session = live.field<Session>("mSession")
        // The backend attendance write and the camera publish both happen asynchronously, so the
        // test waits for both.
        waitUntil("attendance recorded and the camera published") {
            attendance() != null && live.view<FrameLayout>(R.id.studentVideo).childCount == 1
        }
        assertEquals("s-1", attendance()!![0].asJsonObject["session_id"].asString)
        assertEquals("opentok", attendance()!![0].asJsonObject["session_type"].asString)

        // A camera stream goes to mainVideo and hides the quick tips.
        live.onStreamReceived(session, stream("Coach Kim"))
        assertEquals(1, live.view<FrameLayout>(R.id.mainVideo).childCount)
        assertEquals(View.INVISIBLE, live.view<TextView>(R.id.quickTips).visibility)
        // A screen-type stream from the same coach fills coachVideo and raises a toast naming the
        // coach.
        live.onStreamReceived(session, stream("Coach Kim", screen = true))
        assertEquals(View.VISIBLE, live.view<FrameLayout>(R.id.coachVideo).visibility)
        assertEquals(1, live.view<FrameLayout>(R.id.coachVideo).childCount)
        assertEquals("Coach Kim is sharing the screen", latestToastText())

        live.sendChat("Hello coach")
        waitUntil("own chat bubble") { live.bubbles().size == 1 }
        // A chat signal arriving after the coach's stream is labeled with the coach's name.
        live.onSignalReceived(session, "chat", "Welcome, Anna", coachConnection())
        assertEquals(listOf("Anna: Hello coach", "Coach Kim: Welcome, Anna"), live.bubbles())
        // Pausing with chat open closes it and brings the videos back.
        live.chatSlidIn()
        assertTrue(live.view<View>(R.id.liveChatNavigation).isShown)
        // Pause and resume with the chat open must leave exactly one view each in studentVideo and
        // coachVideo.
        getInstrumentation().callActivityOnPause(live)
        getInstrumentation().callActivityOnResume(live)
        assertEquals(1, live.view<FrameLayout>(R.id.studentVideo).childCount)
        assertEquals(1, live.view<FrameLayout>(R.id.coachVideo).childCount)

        // timer with data 2; idle(3) runs the looper for 3050 ms, past the two seconds.
        live.onSignalReceived(session, "timer", "2", coachConnection())
        idle(3)
        val ended = latestDialog()!!
        assertEquals("The live session has ended.", ended.message())
        ended.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(WebViewActivity::class.java.name, nextStarted(live).component?.className)
        // The web view's address must end with the path built from the signed-in email.
        assertTrue(GlobalVar.URL_NOW, GlobalVar.URL_NOW.endsWith("/username/anna@example.com/webview/1/country/row"))
        assertTrue(live.isFinishing)
    }

    @Test
    fun sessionErrorShowsItsDialogAndRetryConnectsAgain() {
        val live = join()
        waitUntil("connected") { live.view<FrameLayout>(R.id.studentVideo).childCount == 1 }
        val failed = live.field<Session>("mSession")
        // The error's message appears in a dialog and the camera view is removed. Pressing chat
        // and hide while the dialog is up must not stop the retry from working.
        live.onError(failed, opentokError("Connection lost"))
        val dialog = latestDialog()!!
        assertEquals("Connection lost", dialog.message())
        assertEquals(0, live.view<FrameLayout>(R.id.studentVideo).childCount)
        live.view<View>(R.id.btnChat).performClick()
        live.view<View>(R.id.btnHide).performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        waitUntil("connected again") { live.view<FrameLayout>(R.id.studentVideo).childCount == 1 }
        // Retry leaves the failed session disconnected and connects a new one.
        assertEquals(null, failed.connection)
    }

    @Test
    fun unknownApiKeyNumberClosesTheScreen() {
        grantCameraAndMicrophone()
        val intent = liveLink(StreamingActivity::class.java, "session_type=opentok&session_id=s-1&session_token=tok-1&api_key=9")
        val live = Robolectric.buildActivity(StreamingActivity::class.java, intent).setup().get()
        // The screen refuses the key with a toast and finishes during setup.
        assertEquals("Invalid API key", latestToastText())
        assertTrue(live.isFinishing)
    }

    @Test
    fun reconnectingShowsLoadingThenTheReconnectedDialog() {
        val live = join()
        waitUntil("connected") { !live.loadingDialog.isShowing }
        // Reconnecting shows the loading dialog; reconnected hides it and shows its own dialog.
        live.onReconnecting(live.field<Session>("mSession"))
        assertTrue(live.loadingDialog.isShowing)
        live.onReconnected(live.field<Session>("mSession"))
        assertFalse(live.loadingDialog.isShowing)
        assertEquals("Session has been reconnected.", latestDialog()!!.message())
    }

    @Test
    fun poorVideoWarningStaysUntilLifted() {
        val live = join()
        // The warning snackbar stays up until the warning is lifted; one second after that it is
        // neither shown nor queued.
        live.onVideoDisableWarning(null)
        assertTrue(live.field<Snackbar>("snackBar").isShownOrQueued)
        live.onVideoDisableWarningLifted(null)
        idle(1)
        assertFalse(live.field<Snackbar>("snackBar").isShownOrQueued)
    }

    @Test
    fun deniedCameraOffersThisAppsSettingsPage() {
        // Nothing is granted, so the screen has to ask, and the denial below answers that request.
        val live = Robolectric.buildActivity(StreamingActivity::class.java,
            liveLink(StreamingActivity::class.java, "session_type=opentok&session_id=s-1&session_token=tok-1")).setup().get()
        live.denyCameraAndMicrophone()
        latestDialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(live).nextStartedActivityForResult.intent
        // The positive button opens this app's details page in system settings, for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.welranor.myneoapp", settings.dataString)
        // Granted there: settings returns no result, and the session starts.
        grantCameraAndMicrophone()
        shadowOf(live).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitUntil("connected and publishing") { live.view<FrameLayout>(R.id.studentVideo).childCount == 1 }
        assertFalse(live.isFinishing)
    }
}
