/*
 * Tests the walkthrough: four pages filled from the signed-in account's profile, the done flag set
 * on reaching the last page, and the return to the first screen when the account lacks access or
 * the profile fails to load. It also covers the video page and the study button on the third page.
 * openWalkthrough and page wait on the main looper, because the pager's adapter and fragments may
 * come after setup. installApp registers activities with the package manager so the study button's
 * link resolves as it would on a device. The server passed to logIn decides whether the button
 * opens the study app, the store or a store list dialog.
 */
package com.welranor.myneoapp.start

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.hookedonplay.decoviewlib.DecoView
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.media.VideoPlayerActivity
import com.welranor.myneoapp.moreapps.AppUpdateDialog
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.walkthrough.WT1Fragment
import com.welranor.myneoapp.walkthrough.WT2Fragment
import com.welranor.myneoapp.walkthrough.WT3Fragment
import com.welranor.myneoapp.walkthrough.WalkthroughActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WalkthroughTest : StartTestBase() {

    private fun openWalkthrough(): WalkthroughActivity {
        val walkthrough = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        // The adapter may be set after setup returns, so no page is touched until it exists.
        waitUntil("the pages") { walkthrough.view<ViewPager>(R.id.pager).adapter != null }
        return walkthrough
    }

    private inline fun <reified T : Fragment> WalkthroughActivity.page(position: Int): T {
        view<ViewPager>(R.id.pager).currentItem = position
        // The pager makes its pages in a layout pass, which may still be to come.
        waitUntil("page $position") { supportFragmentManager.fragments.any { it is T } }
        // If several fragments of type T exist, the first in the manager's list is returned.
        return supportFragmentManager.fragments.filterIsInstance<T>().first()
    }

    /** Lets a package answer VIEW links of the scheme, as an installed app would. */
    private fun installApp(packageName: String, scheme: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The default category matters, because an implicit intent started with startActivity
        // matches only filters that declare CATEGORY_DEFAULT.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    private fun studyNow(walkthrough: WalkthroughActivity) {
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException as on a device, which lets the study button reach its fallback
        // when the study app is missing.
        shadowOf(app).checkActivities(true)
        // The study button is on the third page, position 2.
        walkthrough.page<WT3Fragment>(2).requireView().findViewById<View>(R.id.buttonStudy).performClick()
    }

    @Test
    fun walkthroughShowsFourPagesMarksItselfDoneAndClosesToTheDashboard() {
        logIn("anna@example.com", "Anna-pass1")
        val walkthrough = openWalkthrough()
        val first = walkthrough.page<WT1Fragment>(0).requireView()
        assertEquals("Welcome Anna Weber", first.findViewById<TextView>(R.id.textViewWelcomeUser).text.toString())
        assertEquals("A2", first.findViewById<TextView>(R.id.textViewCertificationLevel).text.toString())
        assertEquals(4, walkthrough.view<ViewPager>(R.id.pager).adapter!!.count)
        assertTrue(first.findViewById<DecoView>(R.id.progressCoach).isShown)
        // Close is INVISIBLE before the last page, so it is hidden yet still takes its space.
        assertEquals(View.INVISIBLE, walkthrough.view<ImageButton>(R.id.buttonClose).visibility)
        assertFalse(session.isWalkthroughDone)

        // Jumping to position 3, the last of four pages, checks the fourth radio button and sets
        // the done flag without any click.
        walkthrough.view<ViewPager>(R.id.pager).currentItem = 3
        val radios = walkthrough.view<RadioGroup>(R.id.radiogroup)
        assertEquals(radios.getChildAt(3).id, radios.checkedRadioButtonId)
        assertTrue(session.isWalkthroughDone)
        walkthrough.view<ImageButton>(R.id.buttonClose).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(walkthrough).component?.className)
    }

    @Test
    fun accountWithoutAccessIsLoggedOut() {
        // This account signs in but lacks access, so the walkthrough signs it out and returns to
        // the first screen.
        logIn("carl@example.com", "Carl-pass1")
        val walkthrough = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        assertEquals(FirstScreenActivity::class.java.name, nextStarted(walkthrough).component?.className)
        assertFalse(session.isLogin)
    }

    @Test
    fun failedProfileReturnsToTheFirstScreen() {
        logIn("anna@example.com", "Anna-pass1")
        // Removing the first account's profile from the backend data makes the profile load fail
        // after sign-in.
        server.data().getAsJsonArray("accounts")[0].asJsonObject.remove("profile")
        val walkthrough = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        assertEquals(FirstScreenActivity::class.java.name, nextStarted(walkthrough).component?.className)
        assertTrue(walkthrough.isFinishing)
    }

    @Test
    fun walkthroughVideoOpensThePlayer() {
        logIn("anna@example.com", "Anna-pass1")
        session.appLanguage = "en" // as the splash screen stores the device's language
        val walkthrough = openWalkthrough()
        walkthrough.page<WT2Fragment>(1).requireView().findViewById<ImageButton>(R.id.imageButton).performClick()
        val player = nextStarted(walkthrough)
        assertEquals(VideoPlayerActivity::class.java.name, player.component?.className)
        // The video URL depends on the app language, which is why "en" is stored above.
        assertEquals(GlobalVar.getWalkthroughVideoUrl(session.appLanguage), player.getStringExtra("path"))
        TestBackend.playUntilReady(player)
    }

    @Test
    fun studyNowOpensTheStudyAppWithTheAccount() {
        logIn("anna@example.com", "Anna-pass1")
        installApp("com.nexgen.nsa", "nsa")
        val walkthrough = openWalkthrough()
        studyNow(walkthrough)
        val link = nextStarted(walkthrough)
        // The link goes explicitly to the study package, with the email, the session token and the
        // country "GL" as query parameters.
        assertEquals("com.nexgen.nsa", link.`package`)
        assertEquals("anna@example.com", link.data!!.getQueryParameter("email"))
        assertEquals(session.token, link.data!!.getQueryParameter("token"))
        assertEquals("GL", link.data!!.getQueryParameter("country"))
    }

    @Test
    fun studyNowWithoutTheStudyAppOpensTheStore() {
        logIn("anna@example.com", "Anna-pass1")
        installApp("com.android.vending", "market")
        val walkthrough = openWalkthrough()
        studyNow(walkthrough)
        // Only the store answers "market" links here, so the button falls back to the study
        // package's store page.
        assertEquals(Uri.parse("market://details?id=com.nexgen.nsa"), nextStarted(walkthrough).data)
    }

    @Test
    fun studyNowOnTheChinaServerShowsTheStoreList() {
        // Signs in on the "CN" server instead of "GL".
        logIn("li@example.cn", "Li-pass1", "CN")
        val walkthrough = openWalkthrough()
        studyNow(walkthrough)
        // On this server, no link is started, and the test passes once an AppUpdateDialog is
        // showing.
        waitUntil("the store list") { ShadowDialog.getLatestDialog() is AppUpdateDialog && ShadowDialog.getLatestDialog().isShowing }
    }
}
