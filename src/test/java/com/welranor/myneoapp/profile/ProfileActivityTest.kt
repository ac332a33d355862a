/*
 * Tests ProfileActivity: editing fields through dialogs and saving them, uploading a picked
 * avatar, and a save the server refuses. openProfile logs in and waits until the server's name is
 * shown. anna() returns the profile object inside the server's data, so tests read saved values
 * from it and can change server-side rules before a request. input() waits for the text/choice
 * dialog; the date uses a DatePickerDialog, and the avatar goes through a list dialog, a pick
 * result and a confirm dialog.
 */
package com.welranor.myneoapp.profile

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : StartTestBase() {

    /**
     * The first account is anna. Changes to the returned object affect the server, which
     * refusedSaveShowsServerMessage relies on.
     */
    private fun anna(): JsonObject = server.data().getAsJsonArray("accounts")[0].asJsonObject.getAsJsonObject("profile")

    private fun openProfile(): ProfileActivity {
        logIn("anna@example.com", "Anna-pass1")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil("profile shown") { activity.view<TextView>(R.id.textViewName).text.toString() == "Anna Weber" }
        return activity
    }

    /** The InputDialog the last tap opened, once it shows. */
    private fun input(): Dialog {
        // Requiring isShowing and the OK button makes the test wait for the newly opened dialog
        // rather than reuse the one the previous ok() dismissed.
        waitUntil("input dialog") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.buttonInputOk) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.ok() = findViewById<Button>(R.id.buttonInputOk).performClick()

    @Test
    fun editedProfileIsSavedAndShown() {
        val activity = openProfile()
        assertEquals("Female", activity.view<TextView>(R.id.textViewGender).text.toString())
        assertEquals("+62 - 81234567", activity.view<TextView>(R.id.textVIewPhoneNumber).text.toString())

        activity.view<TextView>(R.id.textViewNameEditable).performClick()
        input().apply { findViewById<EditText>(R.id.editTextInput).setText("Anna Schmidt"); ok() }
        activity.view<TextView>(R.id.textViewGender).performClick()
        input().apply { findViewById<RadioButton>(R.id.radioButtonMale).isChecked = true; ok() }
        activity.view<TextView>(R.id.textVIewPhoneNumber).performClick()
        input().apply {
            // Spinner position 2 is the dial code expected later as "+39".
            findViewById<Spinner>(R.id.spinnerDialCode).setSelection(2)
            findViewById<EditText>(R.id.editTextInput).setText("3331234")
            ok()
        }
        activity.view<TextView>(R.id.textViewDOB).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at zero, so month 2 is March and the saved date is
            // "1990-03-07".
            datePicker.updateDate(1990, 2, 7)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Running the main looper's pending tasks applies the dialog results to the screen before
        // the phone text is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+39 - 3331234", activity.view<TextView>(R.id.textVIewPhoneNumber).text.toString())

        activity.view<Button>(R.id.buttonSave).performClick()
        waitUntil("saved") { latestToastText() == "Profile Update Success" }
        val saved = anna()
        // Each edited field is read back from the server's profile under its JSON key: name,
        // gender, dial code, phone and date of birth.
        assertEquals(listOf("Anna Schmidt", "Male", "+39", "3331234", "1990-03-07"),
            listOf("name", "gender", "dial_code", "phone", "dob").map { saved[it].asString })
        assertEquals("Anna Schmidt", activity.view<TextView>(R.id.textViewName).text.toString())
    }

    @Test
    fun pickedAvatarIsUploadedAndShown() {
        // With the permission already granted, the pick goes ahead without a permission request.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val activity = openProfile()
        activity.view<View>(R.id.cardView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        // The file's bytes are copied into a temp PNG so the result can carry a file URI.
        val png = File.createTempFile("picked", ".png").apply { writeBytes(File("stubs/backend/files/app.png").readBytes()) }
        // receiveResult delivers the picked URI to the activity, which then asks for confirmation
        // before uploading.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil("uploaded") { latestToastText() == "Profil Picture Updated" }
        // After the upload, the stored avatar path differs from the account's original file.
        assertNotEquals("files/avatar-anna.png", anna()["avatar"].asString)
        // The uploaded picture is also cached as avatar.jpg in the cache directory.
        assertEquals(File(activity.cacheDir, "avatar.jpg").path, UserProfile.avatar_cache)
        assertTrue(activity.view<ImageView>(R.id.imageViewProfilePic).drawable is BitmapDrawable)
    }

    @Test
    fun refusedSaveShowsServerMessage() {
        val activity = openProfile()
        // Turning off name editing on the server after the profile is shown makes the next save
        // fail on the server side.
        anna().addProperty("editables_name", false)
        activity.view<TextView>(R.id.textViewNameEditable).performClick()
        input().apply { findViewById<EditText>(R.id.editTextInput).setText("Someone Else"); ok() }
        activity.view<Button>(R.id.buttonSave).performClick()
        waitUntil("refused") { latestToastText() == "The name can not be changed." }
        // The refused save leaves the stored name unchanged.
        assertEquals("Anna Weber", anna()["name"].asString)
    }
}
