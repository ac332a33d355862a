package com.welranor.myneoapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.welranor.myneoapp.media.VideoPlayerActivity
import org.robolectric.Robolectric
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.JSONParser
import com.welranor.myneoapp.util.SessionManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Starts a fresh backend stand-in on a free port and points the app at it (the myneo.backend setting). */
object TestBackend {
    private var server: BackendServer? = null

    fun start(): BackendServer {
        server?.stop()
        return BackendServer(0).also {
            it.start()
            System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:${it.port}")
            server = it
        }
    }

    /** Signs the account in as a finished login leaves it: token, username, server and the login flag stored. */
    fun signIn(context: Context, username: String, password: String, server: String = "GL") {
        val session = SessionManager(context)
        session.setServer(server)
        val connection = URL(GlobalVar.getUrl("BASE_URL_API", session.getServer()) + "auth/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write(JSONObject().put("username", username).put("password", password).put("country", server).toString().toByteArray())
        }
        val token = JSONParser.getTokenFromJSON(connection.inputStream.bufferedReader().readText())
        session.createLoginSession(token, username)
    }

    /** Opens the video player on the intent and waits until ExoPlayer has loaded the clip and is ready to play it. */
    fun playUntilReady(intent: Intent): Activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get().also {
        val view = it.findViewById<PlayerView>(R.id.videoView)
        waitUntil("the video ready") { view.player?.playbackState == Player.STATE_READY }
    }

    /** A page's image, as a WebView asks for it. */
    val subResource = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse("https://docs.google.com/logo.png")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper (its clock too, for delays and animations) until done() holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(what, done())
    }
}
