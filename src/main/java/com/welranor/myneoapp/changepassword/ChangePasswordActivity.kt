/*
 * Lets the user change their password from a three-field form. A button handler reads the fields
 * and validates them locally. Only when every check passes does it build a JSON body and hand it
 * to NetworkManager. NetworkManager is created with a listener whose callbacks show and dismiss
 * the loading dialog, show an error or success toast, and close the screen on success.
 * initMandatory must run before initListener, because it sets the content view that the view
 * lookups need and creates the objects the callbacks use.
 */
package com.welranor.myneoapp.changepassword

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.ChangePasswordListener
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import org.json.JSONException
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * All four are assigned in initMandatory; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_session: SessionManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initListener()
    }

    fun initMandatory(){
        m_session = SessionManager(this)
        // The listener object reads loadingDialog and messageToast only when its callbacks run, so
        // it can be built here before those fields are assigned below.
        networkManager = NetworkManager(this, getChangePasswordListener())
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        setContentView(R.layout.activity_change_password)
    }

    fun initListener(){
        // go back to previous page
        val buttonBack = findViewById<ImageButton>(R.id.buttonBack)
        buttonBack.setOnClickListener { finish() }

        // submit change password request
        val buttonChangePassword = findViewById<Button>(R.id.buttonChangePassword)
        buttonChangePassword.setOnClickListener {
            val oldPassword = findViewById<EditText>(R.id.editTextOldPassword).text.toString()
            val newPassword = findViewById<EditText>(R.id.editTextNewPassword).text.toString()
            val newPasswordConfirm = findViewById<EditText>(R.id.editTextNewPasswordConfirm).text.toString()
            passwordValidation(oldPassword, newPassword, newPasswordConfirm)
        }
    }

    // validating password input (empty fields, minimum length, confirmation match)
    private fun passwordValidation(oldPassword:String, newPassword:String, confirmPassword:String){
        val editTextOldPassword = findViewById<EditText>(R.id.editTextOldPassword)
        val editTextNewPassword = findViewById<EditText>(R.id.editTextNewPassword)
        val editTextNewPasswordConfirm = findViewById<EditText>(R.id.editTextNewPasswordConfirm)

        // The checks run in order, and only the first one that fails sets an error, except that
        // the all-empty case flags all three fields. For example, with old "a", new "abc" and
        // confirm "xyz", the length check fails (3 < 8), and the mismatch is not reported until
        // the length is fixed.
        if (oldPassword == "" && newPassword == "" && confirmPassword == "") {
            editTextOldPassword.error = getString(R.string.password_empty_field)
            editTextNewPassword.error = getString(R.string.password_empty_field)
            editTextNewPasswordConfirm.error = getString(R.string.password_empty_field)
        } else if (oldPassword == "") {
            editTextOldPassword.error = getString(R.string.password_empty_field)
        } else if (newPassword == "") {
            editTextNewPassword.error = getString(R.string.password_empty_field)
        } else if (confirmPassword == "") {
            editTextNewPasswordConfirm.error = getString(R.string.password_empty_field)
        }  else if (newPassword.length < 8) {
            editTextNewPassword.error = getString(R.string.password_length)
        } else if (newPassword != confirmPassword) {
            editTextNewPasswordConfirm.error = getString(R.string.password_confirmation)
        } else {
            Log.d(localClassName, "Change password processed")
            // Only this branch contacts the network. The entered values are read again from the
            // fields by getBodyParam rather than passed in.
            networkManager.changePassword(getBodyParam())
        }
    }

    // prepare data to be sent to API in JSON body
    private fun  getBodyParam() : String {
        val oldPassword= findViewById<EditText>(R.id.editTextOldPassword).text
        val newPassword = findViewById<EditText>(R.id.editTextNewPassword).text
        val confirmPassword = findViewById<EditText>(R.id.editTextNewPasswordConfirm).text

        val jsonBody:JSONObject = JSONObject()
        try {
            // All three field values go into the body, including the confirmation that has already
            // been checked to equal the new password.
            jsonBody.put("old_password", oldPassword)
            jsonBody.put("new_password", newPassword)
            jsonBody.put("confirm_password", confirmPassword)
        } catch (ex:JSONException) {
            ex.message?.let { Log.d("JSON ERROR", it) }
        }

        return jsonBody.toString().trim()
    }

    // listener for network response after sending change password request
    private fun getChangePasswordListener() : ChangePasswordListener {
        return object: ChangePasswordListener {
            override fun onChangePasswordStart() {
                loadingDialog.show()
            }

            override fun onChangePasswordFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
            }

            /**
             * finish is called right after the success toast runnable is posted, which closes the
             * screen. On failure the screen stays open, so the user can correct the input and
             * retry.
             */
            override fun onChangePasswordSuccess() {
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable("Change Password Success", MessageToast.SUCCESS, MessageToast.LONG))
                finish()
            }
        }
    }
}
