package com.welranor.myneoapp.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.SessionManager
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the backend stand-in on a free port and points the app at it; waits for what the screens do. */
abstract class StartTestBase {
    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager(app)

    @Before
    fun startBackend() {
        server = TestBackend.start()
    }

    @After
    fun stopBackend() {
        server.stop()
        System.clearProperty(GlobalVar.BACKEND_PROPERTY)
    }

    /** Runs the main looper (its clock too, for delays and animations) until done() holds. */
    fun waitUntil(what: String, done: () -> Boolean) = TestBackend.waitUntil(what, done)

    /** The next screen the activity starts. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil("a screen started by ${activity.localClassName}") {
            next = next ?: shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    fun logIn(username: String, password: String, server: String = "GL") = TestBackend.signIn(app, username, password, server)

    /** The text of the latest MessageToast. */
    fun latestToastText(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.txtMessage)?.text?.toString()

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
