/*
 * Tests MainActivity under Robolectric against a new BackendServer for every test, signed in
 * through the server's login endpoint. start() empties the static banner list and restarts the
 * server. Most tests then call dashboard(), which stores the session, builds the activity and runs
 * the main looper until the server's answers are shown. Some tests edit server.data() before
 * dashboard(), so the activity loads the changed JSON. Others read the intents the activity
 * starts, the dialogs it shows, and what it leaves in SessionManager and GlobalVar.URL_NOW.
 */
package com.welranor.myneoapp.dash

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.welranor.myneoapp.ApkInstallActivity
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.certifications.CertificationsActivity
import com.welranor.myneoapp.media.MediaActivityNew
import com.welranor.myneoapp.model.BannerList
import com.welranor.myneoapp.moreapps.MoreAppsActivity
import com.welranor.myneoapp.profile.ProfileActivity
import com.welranor.myneoapp.settings.SettingsActivity
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.ScatterView
import com.welranor.myneoapp.util.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The dashboard (MainActivity) against the backend stand-in, signed in as the stand-in's accounts. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun start() {
        // listBanner is static and outlives a single test, so without this an earlier test's
        // banners could reach the size check of 2 below.
        BannerList.listBanner.clear()
        // TestBackend.start stops any earlier server and sets the backend property to the new
        // port, so each test reads its own data object.
        server = TestBackend.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs the main looper for at most 15 seconds and fails the test with this message if done
     * never holds.
     */
    private fun waitFor(done: () -> Boolean) = TestBackend.waitUntil("the screen's answer", done)

    /** Signs in, opens the dashboard and waits until the progress has been drawn. */
    private fun dashboard(user: String, password: String, server: String = "GL"): MainActivity {
        // The session is stored before the activity is built, so the activity starts already
        // signed in.
        TestBackend.signIn(app, user, password, server)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The level text appears once progress has loaded. The isFinishing branch lets an account
        // that gets logged out return here instead of timing out.
        waitFor { activity.text(R.id.tvCertificationLevel).isNotEmpty() || activity.isFinishing }
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Robolectric removes the intent it returns, so each call consumes one started activity and a
     * later call gets the next one or null.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /** Raises the stand-in's app version; its store list stays as shipped. */
    private fun setAppVersion(version: Int) = server.data().getAsJsonObject("app_version").addProperty("version", version)

    @Test
    fun dashboardShowsTheAccountsProgress() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        // The name can arrive after the progress that dashboard() waited on, so it needs its own
        // wait.
        waitFor { activity.text(R.id.textViewName) == "Anna Weber" }
        assertEquals("A2", activity.text(R.id.tvCertificationLevel))
        assertEquals("340", activity.text(R.id.textStudyPoints))
        assertEquals("60", activity.text(R.id.textCoachPoints))
        assertEquals("Study now", activity.text(R.id.buttonStudyNew))
        // Live access: coaching points shown and four star colours scattered; live sessions active: badge on.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutCoachingPoints).visibility)
        // childCount is the count passed to addImages, not the number of entries. With four colour
        // entries taken in turn, 20 views means each colour appears five times.
        assertEquals(20, activity.findViewById<ScatterView>(R.id.scatterViewNew).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.badge_notification).visibility)
    }

    @Test
    fun accountWithoutLiveAccessHidesCoachingPoints() {
        val activity = dashboard("ben@example.com", "Ben-pass1")
        waitFor { activity.text(R.id.textViewName) == "Ben Okafor" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutCoachingPoints).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.badge_notification).visibility)
        // For an account without live access, the live card must not respond to taps.
        assertFalse(activity.findViewById<View>(R.id.cvLive).isClickable)
    }

    @Test
    fun accountWithoutAccessIsLoggedOut() {
        val activity = dashboard("carl@example.com", "Carl-pass1")
        // dashboard() returned through its isFinishing branch, so the asserts below check what the
        // logout left behind.
        assertTrue(activity.isFinishing)
        assertEquals(FirstScreenActivity::class.java.name, activity.next()!!.component!!.className)
        assertFalse(SessionManager(app).isLogin)
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trialAlertShowsTheServersMessage() {
        // The test relies on the first account in the server data being the one signed in below.
        // Edits made before dashboard() are what the activity receives.
        val progress = server.data().getAsJsonArray("accounts")[0].asJsonObject.getAsJsonObject("progress")
        progress.getAsJsonObject("additional_property").addProperty("is_trial_expired", true)
        progress.getAsJsonObject("alert").apply { addProperty("is_show", true); addProperty("title", "Trial ended") }
        dashboard("anna@example.com", "Anna-pass1")
        // single() also fails if the activity showed no AppCompat AlertDialog or more than one.
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().single()
        assertTrue(alert.isShowing)
        assertEquals("Trial ended", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun bannersRotateAndATapOpensTheShownBannersUrl() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        // Banners load separately from progress, so dashboard()'s wait does not cover them.
        waitFor { BannerList.listBanner.isNotEmpty() }
        assertEquals(2, BannerList.listBanner.size)
        // Runs the pending main-looper tasks so that the switcher is showing the first banner
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageSwitcherNew).visibility)
        activity.click(R.id.imageSwitcherNew)
        assertEquals("https://news.example/live", activity.next()!!.dataString)
        // Five seconds on, the second banner (no URL) is shown: a tap opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.click(R.id.imageSwitcherNew)
        // next() at 403 already consumed the first tap's intent, so null here means the second tap
        // started nothing.
        assertNull(activity.next())
        // Then it wraps round to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.click(R.id.imageSwitcherNew)
        assertEquals("https://news.example/live", activity.next()!!.dataString)
    }

    @Test
    fun newerVersionForcesTheUpdateAndPlayOpensTheStore() {
        // The version is edited before sign-in so the dashboard's version check reads the raised
        // value.
        setAppVersion(14)
        val dialog = dashboard("anna@example.com", "Anna-pass1").appUpdateDialog
        waitFor { dialog.isShowing }
        assertTrue(dialog.isShowing && dialog.isForceUpdate)
        assertEquals("Exit", dialog.findViewById<Button>(R.id.buttonCancel).text.toString())
        // 1.7.1 comes from the unedited store list and is formatted into the
        // info_play_store_update string.
        assertEquals(app.getString(R.string.info_play_store_update, "1.7.1"), dialog.findViewById<TextView>(R.id.textViewMessage).text.toString())
        dialog.findViewById<Button>(R.id.buttonUpdate).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.welranor.myneoapp", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun sameVersionShowsNoUpdate() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        waitFor { activity.text(R.id.textViewName) == "Anna Weber" }
        // Waiting for the name first lets the dashboard finish loading before the hidden dialog is
        // checked.
        assertFalse(activity.appUpdateDialog.isShowing)
    }

    @Test
    fun chinaUpdateDownloadsTheApkAndInstallsIt() {
        setAppVersion(14)
        // On the CN server the Update button enqueues an APK download instead of opening a store
        // page.
        val dialog = dashboard("li@example.cn", "Li-pass1", "CN").appUpdateDialog
        waitFor { dialog.isShowing }
        dialog.findViewById<Button>(R.id.buttonUpdate).performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The test does not assume the id the shadow assigns, so it searches ids 0 to 9 for the
        // one request that exists.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("https://portal-cn.example/download/myneo.apk", request.uri.toString())
        // The download manager finishes: the file is there and the completion broadcast arrives.
        val apk = AppUtil.createFileApk(app)
        // The file is written where createFileApk points before the broadcast, because the install
        // step reads it from there.
        apk.writeBytes(byteArrayOf(1, 2, 3))
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The completion receiver runs on the main looper, so the install intent exists only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(ApkInstallActivity::class.java.name, install.component!!.className)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI of the package-archive type, which is the form
        // ApkInstallTest feeds to ApkInstallActivity.
        assertEquals("content", install.data!!.scheme)
    }

    @Test
    fun signOutReturnsToTheFirstScreenLoggedOut() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        activity.click(R.id.buttonSignOut)
        // getLatestDialog returns the dialog shown most recently, so the sign-out confirmation
        // must be the last dialog the click showed.
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.are_you_sure_to_log_out), confirm.findViewById<TextView>(R.id.textViewContent).text.toString())
        confirm.findViewById<View>(R.id.buttonOk).performClick()
        assertEquals(FirstScreenActivity::class.java.name, activity.next()!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(SessionManager(app).isLogin)
    }

    @Test
    fun drawerButtonsAndCardsOpenTheirScreens() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        activity.click(R.id.buttonLeft)
        // The drawer slides in as frames are drawn.
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888))
        // Twenty steps of 50 ms advance the clock by one second in all, and the whole decor view
        // is drawn onto the 1080×1920 bitmap at each step.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); activity.window.decorView.draw(frame) }
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        // Each view is paired with the activity class its click must start. The social media card
        // and the More apps button both lead to MoreAppsActivity.
        val screens = listOf(
                R.id.buttonSettings to SettingsActivity::class.java,
                R.id.buttonMoreApps to MoreAppsActivity::class.java,
                R.id.buttonFaq to WebViewActivity::class.java,
                R.id.imageViewProfilePic to ProfileActivity::class.java,
                R.id.cvSocialMedia to MoreAppsActivity::class.java,
                R.id.cvJourneySoFar to CertificationsActivity::class.java,
                R.id.cvMedia to MediaActivityNew::class.java
        )
        // Each next() consumes its own click's intent. A click that starts nothing makes the !!
        // throw, and a click that starts two activities shifts every later comparison.
        for ((button, screen) in screens) {
            activity.click(button)
            assertEquals(screen.name, activity.next()!!.component!!.className)
        }
        // FAQ is clicked again so that URL_NOW holds the FAQ page even if a later click in the
        // loop changed it.
        activity.click(R.id.buttonFaq)
        assertEquals("https://help.example", GlobalVar.URL_NOW)
    }

    @Test
    fun eulaAndPrivacyLinksOpenTheirPages() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        val label = activity.findViewById<TextView>(R.id.textView_eula)
        val text = label.text as Spanned
        // The expected EULA and privacy URLs depend on the stored app language, so they are read
        // from the same session the activity uses.
        val language = SessionManager(app).appLanguage
        for ((name, url) in listOf(R.string.eula to GlobalVar.getEulaURL(language), R.string.privacy_policy to GlobalVar.getPrivacyPolicyURL(language))) {
            val at = text.indexOf(app.getString(name))
            // getSpans at a single offset returns the spans that cover it. If the string were
            // missing, indexOf would give -1, no span would match, and single() would fail.
            text.getSpans(at, at, ClickableSpan::class.java).single().onClick(label)
            assertEquals(WebViewActivity::class.java.name, activity.next()!!.component!!.className)
            assertEquals(url, GlobalVar.URL_NOW)
        }
    }

    @Test
    fun liveCardsOpenTheWebPagesBuiltFromTheAccount() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        val session = SessionManager(app)
        activity.click(R.id.cvLive)
        assertEquals(WebViewActivity::class.java.name, activity.next()!!.component!!.className)
        // The fixed prefix is escaped and the time zone is matched by a pattern, because the
        // offset, such as 05:30 or -03:00, depends on the machine running the test.
        assertTrue(GlobalVar.URL_NOW, GlobalVar.URL_NOW.matches(Regex(Regex.escape(
                GlobalVar.getUrl("GET_LIVE_URL", "GL") + session.token + "/username/anna@example.com/webview/1/country/row/timezone/")
                + "-?\\d\\d:\\d\\d")))
        activity.click(R.id.cvPlacementTest)
        assertEquals(WebViewActivity::class.java.name, activity.next()!!.component!!.className)
        // For the placement test, the username follows the token after an & rather than a path
        // segment.
        assertEquals(GlobalVar.getUrl("GET_PLACEMENT_TEST_URL", "GL") + session.token + "&anna@example.com", GlobalVar.URL_NOW)
        activity.click(R.id.cvMyRecords)
        assertEquals(WebViewActivity::class.java.name, activity.next()!!.component!!.className)
        assertEquals(GlobalVar.getUrl("GET_MY_RECORD_URL", "GL") + session.token + "/username/anna@example.com", GlobalVar.URL_NOW)
        // The URLs are built from the backend address that TestBackend set, and this checks that
        // the last one is.
        assertTrue(GlobalVar.URL_NOW.startsWith(System.getProperty(GlobalVar.BACKEND_PROPERTY)))
    }

    @Test
    fun studyNowSendsTheNsaLink() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        activity.click(R.id.buttonStudyNew)
        val link = activity.next()!!
        assertEquals("com.nexgen.nsa", link.`package`)
        // The email is URL-encoded in the link, so @ becomes %40.
        assertEquals(app.getString(R.string.nsa_app_scheme) + "://login?email=anna%40example.com&token="
                + SessionManager(app).token + "&country=GL", link.dataString)
    }

    @Test
    fun studyNowInChinaWithoutTheAppShowsTheStoreDialog() {
        val activity = dashboard("li@example.cn", "Li-pass1", "CN")
        // With checkActivities on, starting an intent that no installed activity resolves throws.
        // That is how a missing study app is simulated here.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.buttonStudyNew)
        val dialog = activity.appUpdateDialog
        waitFor { dialog.isShowing }
        assertEquals(app.getString(R.string.download_app), dialog.findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertEquals(app.getString(R.string.install), dialog.findViewById<Button>(R.id.buttonUpdate).text.toString())
        // When the study app is missing, the install dialog is not forced and can be dismissed.
        assertFalse(dialog.isForceUpdate)
    }

    @Test
    fun studyNowWithoutTheAppOpensTheStorePage() {
        val activity = dashboard("anna@example.com", "Anna-pass1")
        val store = android.content.ComponentName("com.example.store", "com.example.store.Details")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store,
                android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        // Only the market: store link can resolve after this, so starting the study app link fails
        // and the app falls back to the store.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.buttonStudyNew)
        val link = activity.next()!!
        assertEquals("market://details?id=com.nexgen.nsa", link.dataString)
        // The store intent has no package, so any app handling market: links can take it.
        assertNull(link.`package`)
    }

    @Test
    fun placementTestTitleAsksThenSendsTheNsaLink() {
        val progress = server.data().getAsJsonArray("accounts")[0].asJsonObject.getAsJsonObject("progress")
        // This button title makes the placement card ask for confirmation instead of opening the
        // placement web page.
        progress.getAsJsonObject("additional_property").addProperty("button_title", "Placement Test")
        progress.getAsJsonObject("alert").apply { addProperty("title", "Placement test"); addProperty("message", "Take it in the study app?") }
        val activity = dashboard("anna@example.com", "Anna-pass1")
        activity.click(R.id.cvPlacementTest)
        assertEquals("Take it in the study app?", activity.confirmationDialog.findViewById<TextView>(R.id.textViewContent).text.toString())
        // Nothing is started before the user confirms.
        assertNull(activity.next())
        activity.confirmationDialog.findViewById<View>(R.id.buttonOk).performClick()
        assertTrue(activity.next()!!.dataString!!.startsWith(app.getString(R.string.nsa_app_scheme) + "://login?"))
        // Confirming both sends the study app link and dismisses the dialog.
        assertFalse(activity.confirmationDialog.isShowing)
    }
}
