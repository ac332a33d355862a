/*
 * Drives the settings screens under Robolectric against the backend that StartTestBase starts.
 * Each test clicks real views and then builds the next screen from the intent that the click
 * started. The about and contact buttons are checked by what their web views load. The language
 * screen is checked by its confirmation dialog: OK stores the choice in SessionManager and
 * restarts at the splash screen, which then switches the default locale, while Cancel leaves both
 * the stored language and the open screen as they were.
 */
package com.welranor.myneoapp.profile

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.settings.AboutActivity
import com.welranor.myneoapp.settings.ApplicationLanguageActivity
import com.welranor.myneoapp.settings.SettingsActivity
import com.welranor.myneoapp.start.StartTestBase
import com.welranor.myneoapp.startup.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : StartTestBase() {

    @Test
    fun aboutAndContactPagesOpen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.view<Button>(R.id.buttonAbout).performClick()
        // The about screen is built from the very intent the click started, so any extras
        // SettingsActivity puts on it reach the page.
        val about = Robolectric.buildActivity(AboutActivity::class.java, nextStarted(settings)).setup().get()
        // The about page is loaded as inline HTML data rather than a URL, so the check reads
        // lastLoadDataWithBaseURL.
        assertTrue(shadowOf(about.view<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("About neo brightpath"))

        settings.view<Button>(R.id.buttonContact).performClick()
        val contact = nextStarted(settings)
        assertEquals(WebViewActivity::class.java.name, contact.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, contact).setup().get()
        // The contact page, by contrast, is loaded from a URL.
        assertEquals("https://app.example/contact-us", shadowOf(page.view<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun chosenAppLanguageIsStoredAndAppRestartsAtSplash() {
        val activity = Robolectric.buildActivity(ApplicationLanguageActivity::class.java).setup().get()
        activity.view<View>(R.id.buttonJapanese).performClick()
        activity.view<Button>(R.id.buttonApply).performClick()
        // Apply only opens a confirmation dialog, and nothing is stored until its OK button is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOk).performClick()
        // The Japanese choice is stored as the upper-case code "JA".
        assertEquals("JA", session.appLanguage)
        val restart = nextStarted(activity)
        assertEquals(SplashScreenActivity::class.java.name, restart.component!!.className)
        // Both flags must be set so that the restart drops the existing task and begins fresh at
        // the splash screen.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)
        Robolectric.buildActivity(SplashScreenActivity::class.java, restart).setup()
        // The locale changes only once the splash screen has been set up, where the stored "JA"
        // takes effect as language "ja".
        assertEquals("ja", Locale.getDefault().language)
    }

    @Test
    fun storedLanguageIsPreselectedAndCancelKeepsIt() {
        // It is stored before the screen is built, so the preselected radio button can only come
        // from the session.
        session.appLanguage = "KO"
        val activity = Robolectric.buildActivity(ApplicationLanguageActivity::class.java).setup().get()
        assertTrue(activity.view<RadioButton>(R.id.radioButtonKorean).isChecked)
        activity.view<View>(R.id.buttonThai).performClick()
        activity.view<Button>(R.id.buttonApply).performClick()
        // Cancel keeps both the stored "KO" and the open screen, even though Thai had been picked
        // and applied.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonCancel).performClick()
        assertEquals("KO", session.appLanguage)
        assertFalse(activity.isFinishing)
    }
}
