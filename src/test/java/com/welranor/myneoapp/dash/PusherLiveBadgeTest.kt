/*
 * Runs the dashboard against a local backend and a local Pusher-protocol server, publishes events
 * through that server's HTTP trigger, and checks MainActivity's live badge and toasts. @Before
 * starts both servers and clears PusherManager's static pusher and channel fields, so each test
 * makes its own connection. @After disconnects any client left in that field, then stops the
 * Pusher server and the backend.
 */
package com.welranor.myneoapp.dash

import android.os.Looper
import android.util.Base64
import android.view.View
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.PusherManager
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.stub.PusherServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** An event published on the Pusher stand-in switches the dashboard's live badge. */
@RunWith(RobolectricTestRunner::class)
class PusherLiveBadgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer
    private lateinit var pusher: PusherServer

    @Before
    fun start() {
        backend = TestBackend.start()
        // PusherManager connects to the backend setting's port + 1.
        pusher = PusherServer(backend.port + 1, 0).apply { start() }
        // PusherManager keeps one connection per process: drop one an earlier test made.
        for (name in listOf("pusher", "channel")) field(name).set(null, null)
    }

    /**
     * Reads and writes PusherManager's private fields; get(null) and set(null, …) only work
     * because these fields are static.
     */
    private fun field(name: String) = PusherManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    @After
    fun stop() {
        (field("pusher").get(null) as com.pusher.client.Pusher?)?.disconnect()
        pusher.stop()
        backend.stop()
    }

    /**
     * The label names what was awaited if the wait runs out.
     */
    private fun waitFor(done: () -> Boolean) = TestBackend.waitUntil("the screen's answer", done)

    /** Publishes through the stand-in's HTTP trigger, as the backend would. */
    private fun trigger(channel: String, data: String): String {
        val connection = URL("http://127.0.0.1:${pusher.httpPort}/events").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // data is inserted unquoted, so callers pass JSON object text. The reply body is returned
        // as text, for example {"delivered":1} when one subscriber received the event.
        connection.outputStream.use { it.write("{\"name\":\"my-event-b2i\",\"channel\":\"$channel\",\"data\":$data}".toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }

    @Test
    fun liveEventShowsTheBadgeAndOtherTypesHideIt() {
        // Ben has no live session running: the badge starts hidden.
        TestBackend.signIn(app, "ben@example.com", "Ben-pass1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = activity.findViewById<View>(R.id.badge_notification)
        // The channel name is the signed-in email in Base64. trim drops the trailing newline that
        // Base64.DEFAULT appends.
        val channel = Base64.encodeToString("ben@example.com".toByteArray(), Base64.DEFAULT).trim()
        // Waits for exactly one subscriber on that channel and a filled certification level, so
        // the screen has finished loading before the badge is first checked.
        waitFor { pusher.channelCounts()[channel] == 1 && activity.findViewById<android.widget.TextView>(R.id.tvCertificationLevel).text.isNotEmpty() }
        assertEquals(View.GONE, badge.visibility)

        // delivered counts the subscribers reached: here it is the one dashboard connection.
        assertEquals("{\"delivered\":1}", trigger(channel, "{\"type\":\"live\",\"message\":\"Live class starts now\"}"))
        waitFor { badge.visibility == View.VISIBLE }
        assertEquals("Live class starts now", ShadowToast.getTextOfLatestToast())

        // An ended event hides the badge again.
        trigger(channel, "{\"type\":\"ended\",\"message\":\"Live class ended\"}")
        waitFor { badge.visibility == View.GONE }
        // An event without a type changes nothing.
        trigger(channel, "{\"type\":\"live\",\"message\":\"again\"}")
        // The badge is made visible again, so the next two events can show that they leave it
        // unchanged.
        waitFor { badge.visibility == View.VISIBLE }
        trigger(channel, "{\"message\":\"no type\"}")
        // No one subscribes to another-channel, so delivered is 0 and the event cannot reach the
        // screen.
        assertEquals("{\"delivered\":0}", trigger("another-channel", "{\"type\":\"ended\",\"message\":\"x\"}"))
        // There is no visible change to wait for. The test sleeps briefly to let any late delivery
        // arrive, then drains the main looper before asserting that the badge stayed VISIBLE.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, badge.visibility)
    }
}
