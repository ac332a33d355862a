package com.welranor.myneoapp.media

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.SessionManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in on a free port with anna signed in; waits for the screens' server calls. */
abstract class MediaTestBase {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        TestBackend.start()
        TestBackend.signIn(app, "anna@example.com", "Anna-pass1")
    }

    @After
    fun stopBackend() = System.clearProperty(GlobalVar.BACKEND_PROPERTY).let { }

    fun waitUntil(what: String, done: () -> Boolean) = TestBackend.waitUntil(what, done)

    /** Lays the screen out, so the lists bind their rows. */
    fun Activity.layOut(): Activity = apply {
        val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        window.decorView.measure(spec, View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        window.decorView.layout(0, 0, 1080, 4000)
    }

    /** The media screen with the given media languages, loaded from the stand-in and laid out. */
    fun openMedia(languages: String): MediaActivityNew {
        SessionManager(app).setMediaLanguage(languages)
        val activity = Robolectric.buildActivity(MediaActivityNew::class.java).setup().get()
        waitUntil("media loaded") { activity.findViewById<RecyclerView>(R.id.recyclerViewBrochuresRoot).adapter != null }
        activity.layOut()
        return activity
    }

    /** The first item of the first group shown in a root list. */
    fun firstItem(root: RecyclerView, child: Int): View =
        root.getChildAt(0).findViewById<RecyclerView>(child).getChildAt(0).findViewById(R.id.layoutContainer)

    fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** The intent a chooser was asked to send. */
    @Suppress("DEPRECATION")
    fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!
}
