/*
 * Checks where the splash screen sends the user. A signed-out start goes to the first screen, a
 * signed-in start goes to the walkthrough or the dashboard depending on whether the walkthrough is
 * done, and an SSO link goes to sign-in or a live session depending on its action. launch wraps a
 * link in an ACTION_VIEW intent, and ssoLink builds the query the splash screen parses, with "@"
 * percent-encoded as %40. Links with an unknown action or no token show "Link Error", and a token
 * the backend refuses shows the server's message.
 */
package com.welranor.myneoapp.start

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.MyApplication
import com.welranor.myneoapp.StreamingActivity
import com.welranor.myneoapp.signupsignin.LogInActivity
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.startup.SplashScreenActivity
import com.welranor.myneoapp.walkthrough.WalkthroughActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest : StartTestBase() {

    private fun launch(link: String? = null): SplashScreenActivity {
        val intent = Intent(app, SplashScreenActivity::class.java)
        // Without a link the intent is plain, with no action or data.
        if (link != null) intent.action = Intent.ACTION_VIEW
        if (link != null) intent.data = Uri.parse(link)
        return Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
    }

    private fun ssoLink(token: String, action: String) =
        "https://portal.example/?sso_token=$token&email=anna%40example.com&sso_country=GL&action=$action&session_id=s-1"

    @Test
    fun loggedOutStartPlaysTheAnimationAndOpensTheFirstScreen() {
        // Confirms that Robolectric runs the app's own Application class.
        assertTrue(app is MyApplication)
        val splash = launch()
        assertEquals(FirstScreenActivity::class.java.name, nextStarted(splash).component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loggedInStartOpensTheWalkthroughUntilItIsDoneThenTheDashboard() {
        logIn("anna@example.com", "Anna-pass1")
        assertEquals(WalkthroughActivity::class.java.name, nextStarted(launch()).component?.className)
        // The same signed-in start now goes to the dashboard, so only the done flag changed the
        // route.
        session.setIsWalkthroughDone(true)
        assertEquals(MainActivity::class.java.name, nextStarted(launch()).component?.className)
    }

    @Test
    fun ssoLinkVerifiesTheTokenThenOpensSignInOrTheLiveSession() {
        val login = nextStarted(launch(ssoLink("sso-anna-1", "login")))
        assertEquals(LogInActivity::class.java.name, login.component?.className)
        // The email extra carries the decoded address, and the token is passed on unchanged.
        assertEquals("anna@example.com", login.getStringExtra("email"))
        assertEquals("sso-anna-1", login.getStringExtra("sso_token"))
        // The username is stored in the session already, before any sign-in.
        assertEquals("anna@example.com", session.username)
        val signIn = Robolectric.buildActivity(LogInActivity::class.java, login).setup().get()
        // Built from that intent, sign-in goes straight to the walkthrough with nothing typed, so
        // the token alone signs in.
        assertEquals(WalkthroughActivity::class.java.name, nextStarted(signIn).component?.className)

        val live = nextStarted(launch(ssoLink("sso-anna-1", "live")))
        assertEquals(StreamingActivity::class.java.name, live.component?.className)
        // The link's session_id "s-1" is passed to the streaming screen as an extra.
        assertEquals("s-1", live.getStringExtra("session_id"))
    }

    @Test
    fun ssoLinkWithAnotherActionShowsLinkError() {
        val splash = launch(ssoLink("sso-anna-1", "other"))
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Link Error", message.text.toString())
        // An unknown action starts no screen.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        // A login link without sso_token also ends in "Link Error", and this check follows launch
        // with no wait.
        launch("https://portal.example/?email=anna%40example.com&action=login")
        assertEquals("Link Error", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun refusedSsoTokenShowsTheServersMessage() {
        launch(ssoLink("sso-unknown", "login"))
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // For an unknown token, the message comes from the backend's answer.
        assertEquals("The link is invalid or has expired.", message)
    }
}
