/*
 * Covers DummyStreaming, opened with the same live link, in its OpenTok mode and in its Agora mode
 * with NativeAgoraAPI signaling. The OpenTok tests call the activity's session listener methods
 * with SDK objects built by LiveTestBase.make. The Agora test pulls the signaling callback out of
 * AGApplication's API object and feeds it channel messages. open skips the permission grant so a
 * test can answer the prompt itself; start grants first.
 */
package com.welranor.myneoapp.livescreens

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import com.opentok.android.Session
import com.welranor.myneoapp.DummyStreaming
import com.welranor.myneoapp.R
import com.welranor.myneoapp.message.AGApplication
import io.agora.NativeAgoraAPI
import io.agora.rtc.IRtcEngineEventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The older live screen, started by intent, over OpenTok's test settings or Agora with the older signaling. */
@RunWith(RobolectricTestRunner::class)
class DummyStreamingTest : LiveTestBase() {

    private fun open(query: String) = Robolectric.buildActivity(DummyStreaming::class.java, liveLink(DummyStreaming::class.java, query)).setup()

    private fun start(query: String): ActivityController<DummyStreaming> {
        grantCameraAndMicrophone()
        return open(query)
    }

    @Test
    fun joinsOverOpenTokAndChatsWithTheCoach() {
        val screen = start("session_type=opentok&session_id=s-7")
        val live = screen.get()
        // The student's camera view appears once the session has connected and is publishing.
        waitUntil("connected and publishing") { live.view<FrameLayout>(R.id.studentVideo).childCount == 1 }
        val session = live.field<Session>("mSession")
        // This chat signal comes before the coach's stream, so its bubble has no name yet; the
        // assertion below strips the leading ": " this leaves.
        live.onSignalReceived(session, "chat", "Are you there?", coachConnection())
        live.onStreamReceived(session, stream("Coach Kim"))
        assertEquals(1, live.view<FrameLayout>(R.id.mainVideo).childCount)
        live.sendChat("Hello coach")
        waitUntil("own bubble") { live.bubbles().size == 2 }
        live.onSignalReceived(session, "chat", "Welcome, Anna", coachConnection())
        // Once the stream has arrived, the coach's chat carries the coach's name.
        assertEquals(listOf("Are you there?", "Hello coach", "Coach Kim: Welcome, Anna"), live.bubbles().map { it.removePrefix(": ") })
        // Back closes the chat and brings the camera view back.
        live.chatSlidIn()
        live.onBackPressed()
        assertEquals(1, live.view<FrameLayout>(R.id.studentVideo).childCount)

        // The chat button is pressed while the error dialog is up; Retry must then disconnect the
        // old session and build a new mSession.
        live.onError(session, opentokError("Connection lost"))
        live.view<View>(R.id.btnChat).performClick()
        latestDialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(null, session.connection)
        waitUntil("connected again") { live.field<Session>("mSession").connection != null }
        val again = live.field<Session>("mSession")
        // Destroying the screen disconnects the reconnected session as well.
        screen.destroy()
        assertEquals(null, again.connection)
    }

    @Test
    fun cameraGrantedInSettingsStartsTheSession() {
        val live = open("session_type=opentok&session_id=s-7").get()
        live.denyCameraAndMicrophone()
        latestDialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        // The denial dialog's positive button starts settings for a result. Granting there and
        // coming back with RESULT_CANCELED is enough to start the session.
        val settings = shadowOf(live).nextStartedActivityForResult.intent
        grantCameraAndMicrophone()
        shadowOf(live).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitUntil("connected and publishing") { live.view<FrameLayout>(R.id.studentVideo).childCount == 1 }
    }

    @Test
    fun joinsOverAgoraWithTheOlderSignalingAndShowsChannelMessages() {
        val live = start("session_type=agora&session_id=s-8&session_token=1001").get()
        // The loading dialog closes once the signaling login and channel join have finished.
        waitUntil("signaling login and channel joined") { !live.loadingDialog.isShowing }
        live.field<IRtcEngineEventHandler>("mRtcEventHandler").onFirstRemoteVideoDecoded(1001, 640, 360, 0)
        idle()
        assertEquals(1, live.view<FrameLayout>(R.id.mainVideo).childCount)
        live.sendChat("Hello coach")
        waitUntil("own bubble") { live.bubbles().size == 1 }

        // callBack is declared on NativeAgoraAPI, so the field is read from that class rather than
        // from the object's runtime class.
        val coach = AGApplication.mInstance.getmAgoraAPI().field<NativeAgoraAPI.CallBack>("callBack", NativeAgoraAPI::class.java)
        // The plain Hello adds no bubble. The chat JSON becomes the second bubble, and the
        // screensharing message with uid 2002 makes coachVideo visible.
        coach.onMessageChannelReceive("s-8", "coach-kim", 7, base64("Hello"))
        coach.onMessageChannelReceive("s-8", "coach-kim", 7, base64(chatJson("Coach Kim", "Welcome, Anna", true)))
        coach.onMessageChannelReceive("s-8", "coach-kim", 7, base64("""{"type":"screensharing","data":{"uid":"2002"}}"""))
        idle()
        assertEquals("Coach Kim: Welcome, Anna", live.bubbles()[1])
        assertEquals(View.VISIBLE, live.view<FrameLayout>(R.id.coachVideo).visibility)
        // None of these messages closes the screen.
        assertFalse(live.isFinishing)
    }
}
