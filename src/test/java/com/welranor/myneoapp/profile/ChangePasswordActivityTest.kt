/*
 * Tests ChangePasswordActivity against StartTestBase's server: a valid change, checks done on the
 * device, and a refusal from the server. submit fills the three fields and presses the button.
 * Outcomes are read from field errors, the latest toast text and the password stored in the
 * server's account data.
 */
package com.welranor.myneoapp.profile

import android.widget.Button
import android.widget.EditText
import com.welranor.myneoapp.R
import com.welranor.myneoapp.changepassword.ChangePasswordActivity
import com.welranor.myneoapp.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest : StartTestBase() {

    private fun open(): ChangePasswordActivity {
        logIn("anna@example.com", "Anna-pass1")
        return Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
    }

    private fun ChangePasswordActivity.submit(old: String, new: String, confirm: String) {
        view<EditText>(R.id.editTextOldPassword).setText(old)
        view<EditText>(R.id.editTextNewPassword).setText(new)
        view<EditText>(R.id.editTextNewPasswordConfirm).setText(confirm)
        view<Button>(R.id.buttonChangePassword).performClick()
    }

    @Test
    fun rightOldPasswordChangesItAndTheNewOneSignsIn() {
        val activity = open()
        activity.submit("Anna-pass1", "Anna-pass2", "Anna-pass2")
        // Success shows the confirmation toast and finishes the screen.
        waitUntil("changed") { latestToastText() == "Change Password Success" }
        assertTrue(activity.isFinishing)
        // Logging in again with the new password is the check that the server stored it.
        logIn("anna@example.com", "Anna-pass2")
    }

    @Test
    fun emptyShortAndUnconfirmedPasswordsAreRefusedOnTheSpot() {
        val activity = open()
        // With all fields empty, each of the three fields gets the empty-field error.
        activity.submit("", "", "")
        val empty = activity.getString(R.string.password_empty_field)
        for (id in listOf(R.id.editTextOldPassword, R.id.editTextNewPassword, R.id.editTextNewPasswordConfirm))
            assertEquals(empty, activity.view<EditText>(id).error)
        // "short" has five characters, so only the new-password field gets the length error.
        activity.submit("Anna-pass1", "short", "short")
        assertEquals(activity.getString(R.string.password_length), activity.view<EditText>(R.id.editTextNewPassword).error)
        // The old password and a long enough new one pass, but a different confirmation sets the
        // error on the confirm field.
        activity.submit("Anna-pass1", "Anna-pass2", "Anna-pass3")
        assertEquals(activity.getString(R.string.password_confirmation), activity.view<EditText>(R.id.editTextNewPasswordConfirm).error)
        // The pause gives any request that had been sent time to show a toast. No toast and an
        // unchanged stored password show that none of the three attempts reached the server.
        Thread.sleep(300)
        assertNull(latestToastText())
        assertEquals("Anna-pass1", server.data().getAsJsonArray("accounts")[0].asJsonObject["password"].asString)
    }

    @Test
    fun wrongOldPasswordBringsServerMessage() {
        val activity = open()
        activity.submit("Not-my-pass", "Anna-pass2", "Anna-pass2")
        // The server's message is shown as the toast text, and the screen stays open for another
        // try.
        waitUntil("refused") { latestToastText() == "The old password is incorrect." }
        assertFalse(activity.isFinishing)
    }
}
