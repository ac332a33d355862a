/*
 * Robolectric tests for the two app-list screens, MoreAppsActivity and LaunchAppsActivity, run
 * against the TestBackend set up by MediaTestBase. A test may first register Reader's launcher
 * activity with the shadow package manager so that the app counts as installed. open() then builds
 * the screen and waits until it has either bound its list or filled its message text, and lays it
 * out. Each test clicks rows and reads the started intents in click order.
 */
package com.welranor.myneoapp.media

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.launchapps.LaunchAppsActivity
import com.welranor.myneoapp.moreapps.MoreAppsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest : MediaTestBase() {

    /** Installs the stand-in's first app, "Reader", with a launcher activity. */
    private fun installReader() {
        val main = ComponentName("com.example.reader", "com.example.reader.Main")
        // Registering the component alone is not enough: the MAIN/LAUNCHER filter added next gives
        // the package an entry a launch intent can resolve to, and the Open button is expected to
        // start com.example.reader.Main.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun <T : android.app.Activity> open(type: Class<T>): Pair<T, RecyclerView> {
        val activity = Robolectric.buildActivity(type).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The condition covers both outcomes: a bound adapter when apps were found, or non-empty
        // message text when none were. launchAppsWithNoneInstalledSaysSo never gets an adapter, so
        // without the second half it would wait until the timeout.
        waitUntil("apps loaded") { list.adapter != null || activity.findViewById<TextView?>(R.id.textView)?.text?.isNotEmpty() == true }
        // Layout makes the RecyclerView create its row views; rows() only reads attached children,
        // so it would return an empty list before this.
        activity.layOut()
        return activity to list
    }

    @Test
    fun moreAppsOpensAnInstalledAppAndSendsTheOtherToItsStore() {
        installReader()
        val (activity, list) = open(MoreAppsActivity::class.java)
        // Row 0 is Reader, which is installed, and row 1 is the other app, so the buttons read
        // Open and Install.
        val buttons = list.rows().map { it.findViewById<Button>(R.id.buttonOpenInstall) }
        assertEquals(listOf("Open", "Install"), buttons.map { it.text.toString() })

        buttons[0].performClick()
        // nextStarted pops the shadow activity's queue of started intents, so each check consumes
        // the intent of the click just before it.
        assertEquals("com.example.reader.Main", nextStarted(activity).component!!.className)
        buttons[1].performClick()
        val store = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, store.action)
        // For an app that is not installed, the expected intent is a market details link keyed by
        // its package id.
        assertEquals("market://details?id=com.example.words", store.dataString)
    }

    @Test
    fun onTheChinaServerInstallGoesToTheChinaStore() {
        // Signing in on the CN server changes where Install goes. Reader is not installed here,
        // yet row 1 is still the second app.
        TestBackend.signIn(app, "li@example.cn", "Li-pass1", "CN")
        val (activity, list) = open(MoreAppsActivity::class.java)
        list.rows()[1].findViewById<Button>(R.id.buttonOpenInstall).performClick()
        assertEquals("https://store-one.example/app/words", nextStarted(activity).dataString)
    }

    @Test
    fun launchAppsListsOnlyInstalledApps() {
        installReader()
        val (activity, list) = open(LaunchAppsActivity::class.java)
        // Only Reader is listed, even though More Apps shows two apps.
        assertEquals(listOf("Reader"), list.rows().map { it.findViewById<TextView>(R.id.textView).text.toString() })
        list.rows()[0].findViewById<android.view.View>(R.id.layoutContainer).performClick()
        assertEquals("com.example.reader.Main", nextStarted(activity).component!!.className)
    }

    @Test
    fun launchAppsWithNoneInstalledSaysSo() {
        val (activity, list) = open(LaunchAppsActivity::class.java)
        // With nothing installed, the adapter is never set and the message text takes its place.
        assertNull(list.adapter)
        assertEquals(activity.getString(R.string.no_welranor_application_installed),
            activity.findViewById<TextView>(R.id.textView).text.toString())
    }
}
