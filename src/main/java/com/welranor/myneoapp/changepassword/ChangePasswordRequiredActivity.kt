/*
 * Blocks the user on a screen where they must set a new password, or may skip it when launched
 * with the action "optional". On confirm, the two fields are checked locally and only a passing
 * pair is sent through NetworkManager. A successful change, or a skip, fetches the profile
 * requirement list, and stepIndex picks which entry to act on next. An "avatar" entry hands over
 * to AvatarRequiredActivity with the same extras this screen reads, while any other outcome marks
 * the session logged in and moves on. Both listeners share loadingDialog and read stepIndex.
 */
package com.welranor.myneoapp.changepassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.ChangePasswordRequiredListener
import com.welranor.myneoapp.listener.CheckRequiredProfileListener
import com.welranor.myneoapp.model.ChangePasswordRequirement
import com.welranor.myneoapp.model.ChangePasswordResponse
import com.welranor.myneoapp.model.ProfileRequirement
import com.welranor.myneoapp.profile.AvatarRequiredActivity
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.walkthrough.WalkthroughActivity

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_change_password_required.*

class ChangePasswordRequiredActivity : AppCompatActivity() {

    // Shown by both listeners' start callbacks and dismissed by their result callbacks, so one
    // dialog covers every request from this screen.
    private lateinit var loadingDialog: LoadingDialog
    // Reused for each failed requirement check, so each failure's setter calls replace the message
    // and button set by the one before.
    private lateinit var dialogBuilder: AlertDialog.Builder
    private lateinit var messageToast: MessageToast
    private lateinit var networkManager: NetworkManager
    private lateinit var sessionManager: SessionManager

    // Index into the profile requirement list that the next check reads; the success path keeps
    // the value passed in, while the exit button adds one.
    private var stepIndex: Int = 0
    private lateinit var stepAction: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password_required)
        init()
        setClickListener()
    }

    // The empty body discards back presses, so the screen can be left only through confirm or
    // exit.
    override fun onBackPressed() {}

    private fun init() {
        // A missing extra becomes an empty string, so the lateinit is always set and the
        // comparison below cannot throw.
        stepAction = intent.getStringExtra("action") ?: ""
        stepIndex = intent.getIntExtra("stepIndex", 0)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        networkManager = NetworkManager(this)
        sessionManager = SessionManager(this)
        dialogBuilder = AlertDialog.Builder(this)

        // Only the exact string "optional" shows the exit button; any other action leaves it as
        // the layout sets it.
        if (stepAction == "optional") {
            button_exit.visibility = View.VISIBLE
        }
    }

    private fun setClickListener() {
        button_exit.setOnClickListener {
            // Skipping moves past this requirement, so the next requirement check looks at the
            // following entry in the list rather than this one again, however often exit is tapped.
            stepIndex = intent.getIntExtra("stepIndex", 0) + 1
            networkManager.checkProfileRequirement(checkProfileRequirementListener())
        }
        button_confirm.setOnClickListener {
            val newPassword = edit_text_new_password.text.toString()
            val confirmPassword = edit_text_confirm_password.text.toString()
            passwordValidation(newPassword, confirmPassword)
        }
    }

    // Rules run in order and only the first failing one shows an error, so "abc" in both fields
    // stops at the length rule, while "abcdefgh" and "abcdefgi" pass it and fail the match; the
    // request is sent only when every rule passes.
    private fun passwordValidation(newPassword: String, confirmPassword: String) {
        // With both fields empty both get an error, but focus and the keyboard go to the new
        // password field.
        if (newPassword.isEmpty() && confirmPassword.isEmpty()) {
            edit_text_new_password.error = "This field cannot be empty"
            edit_text_new_password.requestFocus()
            edit_text_confirm_password.error = "This field cannot be empty"
            showSoftKeyboard(edit_text_new_password)
        } else if (newPassword.isEmpty()) {
            edit_text_new_password.error = "This field cannot be empty"
            edit_text_new_password.requestFocus()
            showSoftKeyboard(edit_text_new_password)
        } else if (confirmPassword.isEmpty()) {
            edit_text_confirm_password.error = "This field cannot be empty"
            edit_text_confirm_password.requestFocus()
            showSoftKeyboard(edit_text_confirm_password)
        } else if (newPassword.length < 8) {
            edit_text_new_password.error = "Password length must be at least 8 characters"
            edit_text_new_password.requestFocus()
            showSoftKeyboard(edit_text_new_password)
        } else if (newPassword != confirmPassword) {
            edit_text_confirm_password.error =
                "The confirmation and new password didn't match"
            edit_text_confirm_password.requestFocus()
            showSoftKeyboard(edit_text_confirm_password)
        } else {
            val changePasswordRequirement =
                ChangePasswordRequirement(newPassword, confirmPassword)
            networkManager.changePasswordRequired(
                changePasswordRequirement,
                changePasswordRequiredListener()
            )
        }
    }

    private fun showSoftKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT makes this a non-explicit request for the keyboard, which the input method
        // may decline.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun changePasswordRequiredListener(): ChangePasswordRequiredListener {
        return object : ChangePasswordRequiredListener {
            override fun onChangePasswordStart() {
                loadingDialog.show()
            }

            override fun onChangePasswordSuccess(changePasswordResponse: ChangePasswordResponse) {
                // The dialog is dismissed only when it is showing.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // The toast is posted only while the activity is not finishing; runOnUiThread runs
                // the returned Runnable on the main thread.
                if (!isFinishing) {
                    runOnUiThread(
                        messageToast.getMessageToastRunnable(
                            changePasswordResponse.message,
                            MessageToast.SUCCESS,
                            MessageToast.SHORT
                        )
                    )
                }
                // After a successful change the requirement list is fetched again with stepIndex
                // left at the value received in the intent.
                networkManager.checkProfileRequirement(checkProfileRequirementListener())
            }

            /**
             * The fields keep what was typed, so the user can correct them and confirm again.
             */
            override fun onChangePasswordFailed(message: String) {
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                if (!isFinishing) {
                    runOnUiThread(
                        messageToast.getMessageToastRunnable(
                            message,
                            MessageToast.ERROR,
                            MessageToast.SHORT
                        )
                    )
                }
            }
        }
    }

    private fun checkProfileRequirementListener(): CheckRequiredProfileListener {
        return object : CheckRequiredProfileListener {
            override fun onCheckRequiredProfileStart() {
                loadingDialog.show()
            }

            override fun onCheckRequiredProfileSuccess(profileRequirementList: ArrayList<ProfileRequirement>) {
                // Unlike the password listener, this dismisses without first checking isShowing.
                loadingDialog.dismiss()
                // Example: with a list of two entries and stepIndex 2 the bound check fails and
                // the flow goes straight to goToNextActivity, as it does for an empty list.
                if (profileRequirementList.size != 0 && stepIndex < profileRequirementList.size) {
                    // Only "avatar" has a screen. Any other step name goes on as if no steps remained.
                    when (profileRequirementList[stepIndex].stepName) {
                        "avatar" -> {
                            // Passes the entry's action and the current index under the same keys
                            // this screen reads in init, so the next screen can show or hide its
                            // own skip option the same way.
                            startActivity(
                                Intent(applicationContext, AvatarRequiredActivity::class.java)
                                    .putExtra(
                                        "action",
                                        profileRequirementList[stepIndex].action
                                    )
                                    .putExtra("stepIndex", stepIndex)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            )
                            // Finishing keeps this screen off the back stack once the avatar step
                            // opens.
                            finish()
                        }
                        else -> goToNextActivity()
                    }
                } else {
                    goToNextActivity()
                }
            }

            override fun onCheckRequiredProfileFailed(errorMessage: String) {
                loadingDialog.dismiss()
                // The shared builder is rebuilt with the latest message on each failure.
                val dialog = dialogBuilder
                    .setMessage(errorMessage)
                    .setCancelable(true)
                    .setPositiveButton("Try Again") { dialog, _ ->
                        dialog.dismiss()
                        // Try Again runs the check again with a fresh listener and the same
                        // stepIndex.
                        networkManager.checkProfileRequirement(
                            checkProfileRequirementListener()
                        )
                    }
                    .create()
                // Shown only when the activity is still alive, since showing a dialog for a
                // finishing activity can fail.
                if (!isFinishing && !dialog.isShowing) {
                    dialog.show()
                }
            }

            /**
             * A skipped check is treated like having no steps left.
             */
            override fun onCheckRequiredProfileSkipped() {
                Log.d("requiredProfile", "onCheckRequiredProfileSkipped")
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                goToNextActivity()
            }
        }
    }

    private fun goToNextActivity() {
        // The login flag is set only here, once the requirement flow ends.
        sessionManager.setIsLogin()
        // Until the session reports the walkthrough done, the walkthrough screen opens instead of
        // MainActivity.
        if (sessionManager.getIsWalkthroughDone()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, WalkthroughActivity::class.java))
        }
        // Finishing means back from the next screen does not return to the password form.
        finish()
    }
}
