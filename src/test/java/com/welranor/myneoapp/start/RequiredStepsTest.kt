/*
 * Tests the steps a signed-in account must pass before using the app: a required password change,
 * then an avatar step, both reached from a real sign-in through LogInActivity. passwordStep,
 * submit and avatarStep build on each other, and each screen is built from the intent the previous
 * one started, so every test begins where a user would. The password step validates length and
 * confirmation on the spot. The avatar step enables upload only after an image is picked, and
 * whether it can be skipped depends on the "action" extra it receives. Backend data is read and
 * changed through server.data() to check the upload and to add steps.
 */
package com.welranor.myneoapp.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.welranor.myneoapp.R
import com.welranor.myneoapp.changepassword.ChangePasswordRequiredActivity
import com.welranor.myneoapp.profile.AvatarRequiredActivity
import com.welranor.myneoapp.signupsignin.LogInActivity
import com.welranor.myneoapp.walkthrough.WalkthroughActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RequiredStepsTest : StartTestBase() {

    /** Ben's sign-in leads to the required password step, as LogInActivity starts it. */
    private fun passwordStep(): ChangePasswordRequiredActivity {
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        login.view<EditText>(R.id.editTextUsername).setText("ben@example.com")
        login.view<EditText>(R.id.editTextPassword).setText("Ben-pass1")
        // The checkbox has to be ticked before the sign-in button does anything, as SignInTest
        // checks.
        login.view<View>(R.id.checkbox).performClick()
        login.view<Button>(R.id.buttonSignIn).performClick()
        return Robolectric.buildActivity(ChangePasswordRequiredActivity::class.java, nextStarted(login)).setup().get()
    }

    private fun ChangePasswordRequiredActivity.submit(newPassword: String, confirm: String) {
        view<EditText>(R.id.edit_text_new_password).setText(newPassword)
        view<EditText>(R.id.edit_text_confirm_password).setText(confirm)
        view<Button>(R.id.button_confirm).performClick()
    }

    private fun avatarStep(): AvatarRequiredActivity {
        val step = passwordStep()
        // Both fields match and are at least 8 characters long, so the step passes and starts the
        // avatar screen.
        step.submit("Ben-new-pass2", "Ben-new-pass2")
        return Robolectric.buildActivity(AvatarRequiredActivity::class.java, nextStarted(step)).setup().get()
    }

    @Test
    fun passwordStepRefusesAShortPasswordThenChangesItAndOpensTheAvatarStep() {
        val step = passwordStep()
        // Sign-in starts this step with action "required", so its exit button is hidden.
        assertEquals(View.GONE, step.view<View>(R.id.button_exit).visibility)
        step.submit("short", "short")
        // "short" has 5 characters, below the 8-character minimum, so the error lands on the
        // new-password field and no screen starts.
        assertEquals("Password length must be at least 8 characters", step.view<EditText>(R.id.edit_text_new_password).error)
        assertEquals(null, shadowOf(step).nextStartedActivity)

        step.submit("Ben-new-pass2", "Ben-new-pass2")
        val next = nextStarted(step)
        assertEquals(AvatarRequiredActivity::class.java.name, next.component?.className)
        // The avatar step that follows is started as optional, at stepIndex 0.
        assertEquals("optional", next.getStringExtra("action"))
        assertEquals(0, next.getIntExtra("stepIndex", -1))
        // Ends by signing in against the backend with the new password.
        logIn("ben@example.com", "Ben-new-pass2")
    }

    @Test
    fun passwordStepRefusesAMismatchedConfirmation() {
        val step = passwordStep()
        step.submit("Ben-new-pass2", "Ben-new-pass3")
        assertEquals("The confirmation and new password didn't match", step.view<EditText>(R.id.edit_text_confirm_password).error)
        // Only the confirmation field carries the error, because the new password itself is long
        // enough.
        assertEquals(null, step.view<EditText>(R.id.edit_text_new_password).error)
    }

    @Test
    fun avatarStepUploadsAPickedImageAndGoesOn() {
        val step = avatarStep()
        // Upload stays disabled until an image has been picked.
        assertFalse(step.view<Button>(R.id.button_upload).isEnabled)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        step.view<ConstraintLayout>(R.id.layout_browse).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the chooser's second entry (position 1), the one that leads to the gallery picker
        // awaited below.
        chooser.listView.performItemClick(null, 1, 1)

        var picker: Intent? = null
        waitUntil("the gallery") {
            // Other started intents are polled past and dropped, and once a GET_CONTENT intent is
            // caught it is kept, so later polls cannot overwrite it.
            if (picker?.action != Intent.ACTION_GET_CONTENT) picker = shadowOf(step).nextStartedActivity
            picker?.action == Intent.ACTION_GET_CONTENT
        }
        val image = Uri.parse("content://media/external/images/media/7")
        // Reading the picked URI through the content resolver then yields the bytes of a PNG file
        // on disk, at a path relative to the test run's working directory.
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { File("stubs/backend/files/avatar-default.png").inputStream() }
        // Hands the picked URI back as the picker's result, and that result is what enables
        // upload.
        shadowOf(step).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image))
        assertTrue(step.view<Button>(R.id.button_upload).isEnabled)

        step.view<Button>(R.id.button_upload).performClick()
        assertEquals(WalkthroughActivity::class.java.name, nextStarted(step).component?.className)
        val ben = server.data().getAsJsonArray("accounts").map { it.asJsonObject }.first { it.get("username").asString == "ben@example.com" }
        // A stored avatar path under files/avatars/ shows that the backend received the upload.
        assertTrue(ben.getAsJsonObject("profile").get("avatar").asString.startsWith("files/avatars/"))
        // The session counts as signed in only after the steps, since SignInTest shows it is still
        // false when the password step opens.
        assertTrue(session.isLogin)
    }

    @Test
    fun avatarStepCanBeSkippedOnlyWhenOptional() {
        logIn("ben@example.com", "Ben-pass1")
        // With action "required", the avatar screen hides its skip button.
        val required = Intent(app, AvatarRequiredActivity::class.java).putExtra("action", "required").putExtra("stepIndex", 1)
        val shown = Robolectric.buildActivity(AvatarRequiredActivity::class.java, required).setup().get()
        assertEquals(View.GONE, shown.view<View>(R.id.button_skip).visibility)

        // A step with no screen of its own after this one is passed over.
        val ben = server.data().getAsJsonArray("accounts").map { it.asJsonObject }.first { it.get("username").asString == "ben@example.com" }
        // Appends a "survey" step after the avatar step in the account's required steps in the
        // backend data.
        ben.getAsJsonArray("required_steps").add(com.google.gson.JsonParser.parseString("""{"step_name": "survey", "action": "required"}"""))
        val optional = Intent(app, AvatarRequiredActivity::class.java).putExtra("action", "optional").putExtra("stepIndex", 1)
        val step = Robolectric.buildActivity(AvatarRequiredActivity::class.java, optional).setup().get()
        // Unlike the required password step, an optional step shows its exit button.
        assertEquals(View.VISIBLE, step.view<View>(R.id.button_exit).visibility)
        step.view<Button>(R.id.button_skip).performClick()
        // Skip leads to the walkthrough, not to any survey screen.
        assertEquals(WalkthroughActivity::class.java.name, nextStarted(step).component?.className)
    }
}
