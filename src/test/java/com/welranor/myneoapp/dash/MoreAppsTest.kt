package com.welranor.myneoapp.dash

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.moreapps.MoreAppsActivity
import com.welranor.myneoapp.stub.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The more-apps screen (also the dashboard's social media card): the partner apps, installed ones open, others install. */
@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = TestBackend.start()
    }

    @After
    fun stop() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun buttons(list: RecyclerView): List<Button> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.buttonOpenInstall) }
    }

    @Test
    fun appsAreListedAndOpenOrInstall() {
        TestBackend.signIn(app, "anna@example.com", "Anna-pass1")
        // One partner app is installed.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.words")
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("com.example.words", "com.example.words.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(android.content.ComponentName("com.example.words", "com.example.words.Main"),
                android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 2 }
        val (reader, words) = buttons(list)
        assertEquals(app.getString(R.string.install), reader.text.toString())
        assertEquals(app.getString(R.string.open), words.text.toString())
        reader.performClick()
        assertEquals("market://details?id=com.example.reader", shadowOf(app).nextStartedActivity.dataString)
        words.performClick()
        assertEquals(launch.`package`, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun chinaInstallsFromTheChinaStore() {
        TestBackend.signIn(app, "li@example.cn", "Li-pass1", "CN")
        val activity = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 2 }
        buttons(list)[0].performClick()
        assertEquals("https://store-one.example/app/reader", shadowOf(app).nextStartedActivity.dataString)
    }
}
