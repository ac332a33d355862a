package com.welranor.myneoapp.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.LoginListener
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the backend stand-in on a free port and points the app at it; waits for what the screens do. */
abstract class StartTestBase {
    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager(app)

    @Before
    fun startBackend() {
        server = BackendServer(0).apply { start() }
        System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:${server.port}")
    }

    @After
    fun stopBackend() {
        server.stop()
        System.clearProperty(GlobalVar.BACKEND_PROPERTY)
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

    /** The next screen the activity starts. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil("a screen started by ${activity.localClassName}") {
            next = next ?: shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Signs in through NetworkManager as the sign-in screen does, leaving the session logged in. */
    fun logIn(username: String, password: String, server: String = "GL") {
        session.setServer(server)
        var done = false
        NetworkManager(app, object : LoginListener {
            override fun onLoginStart() {}
            override fun onLoginFailure(message: String) = throw AssertionError(message)
            override fun onLoginSuccess() { done = true }
        }).tokenRequest(username, password)
        waitUntil("login of $username") { done }
        session.setIsLogin()
    }

    /** The text of the latest MessageToast. */
    fun latestToastText(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.txtMessage)?.text?.toString()

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
