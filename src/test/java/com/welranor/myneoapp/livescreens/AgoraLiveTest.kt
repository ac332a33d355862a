/*
 * Exercises StreamingActivity in its Agora mode, opened from the portal live link with
 * session_type=agora. The tests play the remote side in two ways: they call the
 * IRtcEngineEventHandler the activity keeps in mRtcEventHandler, and they log a second RTM client
 * into the same channel, whose Base64 text messages reach the student's chat. The main test
 * follows one session from the backend attendance record, through video placement and chat both
 * ways, to the timer ending it. The other tests cover denied permissions, a lost connection and
 * the poor-network snackbar.
 */
package com.welranor.myneoapp.livescreens

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.snackbar.Snackbar
import com.welranor.myneoapp.R
import com.welranor.myneoapp.StreamingActivity
import com.welranor.myneoapp.WebViewActivity
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmFileMessage
import io.agora.rtm.RtmImageMessage
import io.agora.rtm.RtmMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** A live session over Agora RTC video and RTM chat, from the portal's live link (coach uid 1001). */
@RunWith(RobolectricTestRunner::class)
class AgoraLiveTest : LiveTestBase() {

    /**
     * Permissions are granted before setup, so the activity goes straight to joining;
     * session_token carries the coach's uid.
     */
    private fun start(channel: String): ActivityController<StreamingActivity> {
        grantCameraAndMicrophone()
        val intent = liveLink(StreamingActivity::class.java, "session_type=agora&session_id=$channel&session_token=1001")
        return Robolectric.buildActivity(StreamingActivity::class.java, intent).setup()
    }

    /**
     * Same as start, for tests that never destroy the screen themselves.
     */
    private fun join(channel: String): StreamingActivity = start(channel).get()

    /** The coach's own RTM client in the channel; what it hears is decoded into heard. */
    private fun coach(channel: String, heard: MutableList<String>): (String) -> Unit {
        val client = RtmClient.createInstance(app, app.getString(R.string.agora_app_id), null)
        client.login(null, "coach-kim", null)
        val rtm: RtmChannel = client.createChannel(channel, object : RtmChannelListener {
            override fun onMessageReceived(message: RtmMessage, member: RtmChannelMember) {
                // Channel messages travel Base64-encoded, so each one is decoded before it is
                // recorded; the returned lambda encodes outgoing JSON the same way.
                heard.add(String(android.util.Base64.decode(message.text, android.util.Base64.DEFAULT)))
            }
            override fun onMemberCountUpdated(memberCount: Int) {}
            override fun onAttributesUpdated(attributes: MutableList<RtmChannelAttribute>?) {}
            override fun onImageMessageReceived(message: RtmImageMessage?, member: RtmChannelMember?) {}
            override fun onFileMessageReceived(message: RtmFileMessage?, member: RtmChannelMember?) {}
            override fun onMemberJoined(member: RtmChannelMember?) {}
            override fun onMemberLeft(member: RtmChannelMember?) {}
        })
        rtm.join(null)
        return { json -> rtm.sendMessage(client.createMessage(base64(json)), null) }
    }

    @Test
    fun joinsShowsTheCoachAndShareChatsOverRtmAndEndsOnTheTimer() {
        val screen = start("s-2")
        val live = screen.get()
        // Attendance reaches the backend asynchronously; its session_type records which SDK was
        // used.
        waitUntil("attendance recorded") { attendance() != null }
        assertEquals("agora", attendance()!![0].asJsonObject["session_type"].asString)
        val rtc = live.field<IRtcEngineEventHandler>("mRtcEventHandler")
        // uid 1001 matches session_token, so this is taken as the coach's camera: it lands in
        // mainVideo, and coachVideo stays INVISIBLE.
        rtc.onFirstRemoteVideoDecoded(1001, 640, 360, 0)
        assertEquals(1, live.view<FrameLayout>(R.id.mainVideo).childCount)
        assertEquals(View.INVISIBLE, live.view<FrameLayout>(R.id.coachVideo).visibility)
        // Another uid, 2002, is treated as a screen share: coachVideo becomes visible with its own
        // view, and a toast names the coach.
        rtc.onFirstRemoteVideoDecoded(2002, 1280, 720, 0)
        assertEquals(View.VISIBLE, live.view<FrameLayout>(R.id.coachVideo).visibility)
        assertEquals(1, live.view<FrameLayout>(R.id.coachVideo).childCount)
        assertEquals("Coach Kim is sharing the screen", latestToastText())
        // When the sharing uid goes offline, coachVideo hides again and the camera view stays in
        // mainVideo.
        rtc.onUserOffline(2002, 0)
        assertEquals(View.INVISIBLE, live.view<FrameLayout>(R.id.coachVideo).visibility)
        assertEquals(1, live.view<FrameLayout>(R.id.mainVideo).childCount)

        val heard = mutableListOf<String>()
        val coachSends = coach("s-2", heard)
        live.sendChat("Hello coach")
        // One send must add the student's own bubble and also reach the coach client over RTM,
        // where heard holds the decoded JSON.
        waitUntil("own bubble, and the coach heard it") { live.bubbles().size == 1 && heard.size == 1 }
        assertTrue(heard[0], heard[0].contains("\"message\":\"Hello coach\""))
        // A plain, non-JSON Hello adds no bubble; only the chat JSON after it shows up, which is
        // why exactly two bubbles are expected.
        coachSends("""Hello""")
        coachSends(chatJson("Coach Kim", "Welcome, Anna", true))
        waitUntil("coach bubble") { live.bubbles().size == 2 }
        assertEquals(listOf("Anna: Hello coach", "Coach Kim: Welcome, Anna"), live.bubbles())

        // A timer with data 2 ends the session after two seconds; idle(3) advances the main looper
        // 3050 ms, past that point.
        coachSends("""{"type":"timer","data":"2"}""")
        idle(3)
        val ended = latestDialog()!!
        assertEquals("The live session has ended.", ended.message())
        ended.click(DialogInterface.BUTTON_POSITIVE)
        // The dialog's positive button opens WebViewActivity and finishes the live screen.
        assertEquals(WebViewActivity::class.java.name, nextStarted(live).component?.className)
        assertTrue(live.isFinishing)
        // After destroy, filesDir must hold an agora-rtc- file, and the external screensharing.log
        // must hold both start and stop lines for uid 2002.
        screen.destroy()
        assertTrue(live.filesDir.listFiles()!!.any { it.name.startsWith("agora-rtc-") })
        val log = java.io.File(live.getExternalFilesDir(null), "screensharing.log").readText()
        assertTrue(log, log.contains("[2002]: start ScreenSharing") && log.contains("[2002]: stop ScreenSharing"))
    }

    @Test
    fun deniedCameraClosesTheScreenBeforeAgoraStarts() {
        val intent = liveLink(StreamingActivity::class.java, "session_type=agora&session_id=s-6&session_token=1001")
        val screen = Robolectric.buildActivity(StreamingActivity::class.java, intent).setup()
        // The denial is answered before any Agora join; the dialog's negative button closes the
        // screen.
        screen.get().denyCameraAndMicrophone()
        latestDialog()!!.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }

    @Test
    fun lostConnectionShowsItsDialogAndExitCloses() {
        val live = join("s-4")
        // Calling the handler directly shows the lost-connection dialog, and its negative button
        // finishes the screen.
        live.field<IRtcEngineEventHandler>("mRtcEventHandler").onConnectionLost()
        val dialog = latestDialog()!!
        assertEquals("Session has lost, please check the internet connection.", dialog.message())
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(live.isFinishing)
    }

    @Test
    fun poorNetworkWarnsOnlyWhenThreeOfFourDelaysReach600() {
        val live = join("s-5")
        val rtc = live.field<IRtcEngineEventHandler>("mRtcEventHandler")
        // Delays 650, 700, 200, 610 for the coach's uid: three of the four reach 600, so the
        // snackbar is shown.
        listOf(650, 700, 200, 610).forEach { rtc.onRemoteVideoTransportStats(1001, it, 0, 300) }
        idle()
        assertTrue(live.field<Snackbar>("snackBar").isShownOrQueued)
        // In 650, 100, 200, 610 only two reach 600; after one second of idling the snackbar is
        // neither shown nor queued.
        listOf(650, 100, 200, 610).forEach { rtc.onRemoteVideoTransportStats(1001, it, 0, 300) }
        idle(1)
        assertFalse(live.field<Snackbar>("snackBar").isShownOrQueued)
    }
}
