package com.welranor.myneoapp

import android.content.Context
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
