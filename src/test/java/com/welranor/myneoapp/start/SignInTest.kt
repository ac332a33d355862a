/*
 * Covers the signed-out entry screens: the first screen's two buttons, signing in, the EULA and
 * privacy links, forgot password and sign-up. signIn fills both fields and picks the first server.
 * It then checks that the sign-in button stays disabled until the agreement checkbox is ticked,
 * and clicks it. Outcomes are read from the started intent, from SessionManager, or from the app's
 * MessageToast through latestToastText, and tests wait for the toast before comparing it. The
 * backend's accounts decide the path: one goes straight to the walkthrough, one has required
 * steps, and a wrong password returns the server's message.
 */
package com.welranor.myneoapp.start

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.changepassword.ChangePasswordRequiredActivity
import com.welranor.myneoapp.signupsignin.LogInActivity
import com.welranor.myneoapp.signupsignin.SignUpActivity
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.GlobalVar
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
class SignInTest : StartTestBase() {

    private fun openLogIn(): LogInActivity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()

    private fun LogInActivity.signIn(username: String, password: String) {
        view<EditText>(R.id.editTextUsername).setText(username)
        view<EditText>(R.id.editTextPassword).setText(password)
        // Position 0 is the server that the session later reports as "GL".
        view<Spinner>(R.id.serverChooser).setSelection(0)
        assertFalse(view<Button>(R.id.buttonSignIn).isEnabled)
        view<CheckBox>(R.id.checkbox).performClick()
        view<Button>(R.id.buttonSignIn).performClick()
    }

    @Test
    fun firstScreenOpensSignInAndSignUp() {
        val first = Robolectric.buildActivity(FirstScreenActivity::class.java).setup().get()
        first.view<Button>(R.id.buttonSignIn).performClick()
        assertEquals(LogInActivity::class.java.name, nextStarted(first).component?.className)
        // A fresh first screen is built for sign-up, because the first one has already started
        // sign-in.
        val again = Robolectric.buildActivity(FirstScreenActivity::class.java).setup().get()
        again.view<Button>(R.id.buttonSignUp).performClick()
        assertEquals(SignUpActivity::class.java.name, nextStarted(again).component?.className)
    }

    @Test
    fun signInLoadsTheProfileAndOpensTheWalkthrough() {
        val login = openLogIn()
        login.signIn("anna@example.com", "Anna-pass1")
        assertEquals(WalkthroughActivity::class.java.name, nextStarted(login).component?.className)
        assertTrue(session.isLogin)
        assertEquals("GL", session.server)
    }

    @Test
    fun signInWithRequiredStepsOpensThePasswordStep() {
        val login = openLogIn()
        login.signIn("ben@example.com", "Ben-pass1")
        val next = nextStarted(login)
        assertEquals(ChangePasswordRequiredActivity::class.java.name, next.component?.className)
        assertEquals("required", next.getStringExtra("action"))
        // With steps pending, sign-in starts the password step but leaves the session not signed
        // in.
        assertFalse(session.isLogin)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = openLogIn()
        login.signIn("anna@example.com", "wrong")
        // The answer arrives after the click, so the test waits for a toast before reading it.
        waitUntil("the error toast") { latestToastText() != null }
        assertEquals("These credentials do not match our records.", latestToastText())
        // A failed sign-in starts no screen.
        assertEquals(null, shadowOf(login).nextStartedActivity)
        assertFalse(session.isLogin)
    }

    @Test
    fun eulaAndPrivacyLinksOpenTheWebView() {
        val login = openLogIn()
        val eula = login.view<TextView>(R.id.textView_eula)
        val text = eula.text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Exactly two clickable spans are expected, one for the EULA and one for the privacy
        // policy.
        assertEquals(2, spans.size)
        // The privacy span is told apart by where it starts, which is the index of the
        // privacy-policy string in the text.
        val privacyAt = text.indexOf(login.getString(R.string.privacy_policy))
        spans.first { text.getSpanStart(it) == privacyAt }.onClick(eula)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals("eula", intent.getStringExtra("type"))
        // The URL is checked in GlobalVar.URL_NOW, which the click sets to the privacy URL for the
        // session's language, while the intent is checked only for type "eula".
        assertEquals(GlobalVar.getPrivacyPolicyURL(session.appLanguage), GlobalVar.URL_NOW)

        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The web view loads whatever URL_NOW holds.
        assertEquals(GlobalVar.URL_NOW, shadowOf(web.view<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun forgotPasswordSendsTheResetAndFillsTheUsername() {
        val login = openLogIn()
        login.view<Button>(R.id.buttonForgotPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextEmail).setText("anna@example.com")
        dialog.findViewById<Button>(R.id.buttonOk).performClick()
        waitUntil("the reset answer") { latestToastText() != null }
        assertEquals("We have e-mailed your password reset link to anna@example.com.", latestToastText())
        // The address entered in the dialog is copied into the username field, and the dialog
        // closes.
        assertEquals("anna@example.com", login.view<EditText>(R.id.editTextUsername).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun forgotPasswordRefusesAnEmptyOrMalformedEmailOnTheSpot() {
        val login = openLogIn()
        login.view<Button>(R.id.buttonForgotPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val error = dialog.findViewById<TextView>(R.id.textViewError)
        assertEquals(View.GONE, error.visibility)
        dialog.findViewById<Button>(R.id.buttonOk).performClick()
        // An empty address shows the error at once.
        assertEquals(View.VISIBLE, error.visibility)
        dialog.findViewById<EditText>(R.id.editTextEmail).setText("anna.example.com")
        dialog.findViewById<Button>(R.id.buttonOk).performClick()
        // Idling the main looper lets any queued work run first, so the null toast below shows
        // that no reset was answered for the malformed address.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(dialog.isShowing)
        assertEquals(null, latestToastText())
    }

    @Test
    fun signUpShowsThePortalAndCloseReturnsToTheFirstScreen() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // Sign-up is a web page at the portal address, not a native form.
        assertEquals("https://portal.example", shadowOf(signUp.view<WebView>(R.id.webView)).lastLoadedUrl)
        signUp.view<ImageButton>(R.id.buttonClose).performClick()
        // Close starts the first screen and finishes sign-up.
        assertEquals(FirstScreenActivity::class.java.name, nextStarted(signUp).component?.className)
        assertTrue(signUp.isFinishing)
    }
}
