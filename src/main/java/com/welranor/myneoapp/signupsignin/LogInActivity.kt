/*
 * Runs sign-in for two entry routes, a username/password form and a deep link carrying an SSO
 * token, and sends both down one chain of callbacks. onCreate must call initMandatory first, since
 * it builds the session, NetworkManager, dialogs and content view that every later step uses. A
 * login success asks for the user profile. A profile success reads the "action" extra to choose
 * the live stream, the profile-requirement check or a link error. The requirement check then opens
 * a required password or avatar screen, MainActivity or the walkthrough. The same NetworkManager
 * also serves the reset-password dialog, whose listener fills the username field when a reset
 * succeeds.
 */
package com.welranor.myneoapp.signupsignin

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.StreamingActivity
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.changepassword.ChangePasswordRequiredActivity
import com.welranor.myneoapp.listener.CheckRequiredProfileListener
import com.welranor.myneoapp.listener.ForgotPasswordListener
import com.welranor.myneoapp.listener.LoginListener
import com.welranor.myneoapp.listener.UserAvatarListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.model.ProfileRequirement
import com.welranor.myneoapp.profile.AvatarRequiredActivity
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.util.SpinnerServerAdapter
import com.welranor.myneoapp.walkthrough.WalkthroughActivity
import com.google.android.material.textfield.TextInputEditText

import java.util.ArrayList

import kotlin.Pair

class LogInActivity : AppCompatActivity() {
    lateinit var networkManager: NetworkManager
    lateinit var m_session: SessionManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    /**
     * email, token and country hold the deep-link extras that initDeepLinkData reads.
     */
    private var email: String? = null
    private var token: String? = null
    private var country: String? = null
    lateinit var inputDialogResetPassword: InputDialogResetPassword

    /**
     * Holds the "action" extra, which is read again on each profile or avatar success.
     */
    private var action: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: initMandatory sets the content view and the lateinit fields that the
        // later init steps use.
        initMandatory()
        initEula()
        initSpinnerAdapter()
        initDeepLinkData()
        initListener()
        // Runs last, so the username stored in the session fills the field even when no deep-link
        // login started.
        findViewById<EditText>(R.id.editTextUsername).setText(m_session.username)
    }

    /**
     * Back opens FirstScreenActivity and finishes, so it never returns to a screen below this one
     * in the stack.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, FirstScreenActivity::class.java))
        finish()
    }

    fun initMandatory() {
        m_session = SessionManager(this)
        // No avatar listener: getUserProfile reports the avatar too, and its success would open the next
        // screen a second time, past the required steps that the profile listener checks.
        networkManager = NetworkManager(this, getLoginListener(), getUserProfileListener(), getResetPasswordListener())
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        inputDialogResetPassword = InputDialogResetPassword(this, networkManager, messageToast)
        setContentView(R.layout.activity_login)
    }

    fun initListener() {
        findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            // The chosen server is stored before the token request, so that request uses the
            // server picked in the spinner.
            m_session.setServer(findViewById<Spinner>(R.id.serverChooser).selectedItem.toString())
            // A click while the message toast is on screen sends no request.
            if (!messageToast.view!!.isShown) {
                networkManager.tokenRequest(findViewById<EditText>(R.id.editTextUsername).text.toString(), findViewById<TextInputEditText>(R.id.editTextPassword).text.toString())
            }
        }

        findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener{
            inputDialogResetPassword.show()
        }
    }

    /**
     * Puts EULA and privacy-policy links into the text view for the current app language. Sign-in
     * stays enabled only while the checkbox is checked.
     */
    private fun initEula() {
        AppUtil.makeLinks(findViewById(R.id.textView_eula),
            Pair(getString(R.string.eula), openEulaAndPrivacyPolicy(GlobalVar.getEulaURL(m_session.getAppLanguage()))),
            Pair(getString(R.string.privacy_policy), openEulaAndPrivacyPolicy(GlobalVar.getPrivacyPolicyURL(m_session.getAppLanguage())))
        )
        findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.buttonSignIn).isEnabled = isChecked
        }
    }

    /**
     * Builds a click listener rather than opening a page at once. The URL travels through
     * GlobalVar, and only the "type" extra goes with the intent.
     */
    private fun openEulaAndPrivacyPolicy(url: String) = View.OnClickListener {
        GlobalVar.setURL_NOW(url)
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("type", "eula")
        startActivity(intent)
    }

    private fun initDeepLinkData() {
        Log.d("deeplink","email: $email\ntoken: $token\ncountry: $country")
        email = intent.getStringExtra("email")
        token = intent.getStringExtra("sso_token")
        country = intent.getStringExtra("sso_country")
        // All three extras must be present. For example, with email and sso_token set but no
        // sso_country, no automatic login starts.
        if(email != null && token != null && country != null){
            loadingDialog.show()
            // Saves the token and email in place of a token request, then calls onLoginSuccess
            // directly. The rest of the flow matches a form login, with the SSO country used as
            // the server.
            m_session.saveCredentials(token!!, email!!)
            m_session.setServer(country!!)
            getLoginListener().onLoginSuccess()
        } else {
            runOnUiThread {
                messageToast.getMessageToastRunnable(
                    "Login Failed",
                    MessageToast.ERROR,
                    MessageToast.SHORT
                )
            }
        }
    }

    private fun initSpinnerAdapter() {
        val serverItems = resources.getStringArray(R.array.serverItems)
        // Shows the R.array.serverItems strings. At sign-in, the selected string itself is saved
        // as the server.
        val spinnerServerAdapter =
            SpinnerServerAdapter(this, R.layout.support_simple_spinner_dropdown_item, serverItems, "cera_gr_bold", R.color.black2)
        spinnerServerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.serverChooser).adapter = spinnerServerAdapter
    }



    /**
     * Each call returns a new listener object. onLoginStart shows the loading dialog, which stays
     * up until a later step in the chain dismisses it.
     */
    private fun getLoginListener(): LoginListener {
        return object : LoginListener {
            override fun onLoginStart() {
                loadingDialog.show()
            }

            override fun onLoginFailure(message: String) {
                loadingDialog.dismiss()
                if (!this@LogInActivity.isFinishing) {
                    // The toast runnable is built here and posted to the UI thread, because the
                    // callback may arrive on another thread.
                    runOnUiThread(
                        messageToast.getMessageToastRunnable(
                            message,
                            MessageToast.ERROR,
                            MessageToast.SHORT
                        )
                    )
                }
            }

            /**
             * Starts the profile request, which leads to getUserProfileListener.
             */
            override fun onLoginSuccess() {
                networkManager.getUserProfile()
            }

        }
    }

    private fun getUserProfileListener(): UserProfileListener {
        return object : UserProfileListener {
            override fun onGetUserProfileStart() {}

            override fun onGetUserProfileFailure(message: String) {
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // The session is logged out before the error shows, so a failed profile fetch
                // leaves no saved login.
                m_session.logOut()
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }

            override fun onGetUserProfileSuccess() {
                action = intent.getStringExtra("action")
                // A missing action is treated as "login". "live" skips the requirement check
                // entirely. Any other value, such as "share", shows a dialog that cannot be
                // cancelled, and its Exit button finishes the activity.
                when(action) {
                    "login" -> {
                        checkProfileRequirement()
                    }
                    "live" -> {
                        loadingDialog.dismiss()
                        goToLiveActivity()
                    }
                    null -> {
                        checkProfileRequirement()
                    }
                    else -> {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@LogInActivity)
                        builder.setTitle("Error")
                        builder.setMessage("Link Error")
                        builder.setPositiveButton("Exit", { _,_ ->
                            this@LogInActivity.finish()
                        })
                        builder.setCancelable(false)
                        builder.show()
                    }
                }
            }

        }
    }

    /**
     * The loading dialog stays up through this check. Each outcome except
     * onCheckRequiredProfileStart dismisses it.
     */
    private fun checkProfileRequirement() {
        networkManager.checkProfileRequirement(object : CheckRequiredProfileListener {
            override fun onCheckRequiredProfileSkipped() {
                Log.d("requiredProfile", "onCheckRequiredProfileSkipped")
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                goToNextActivity()
            }

            override fun onCheckRequiredProfileStart() {

            }

            override fun onCheckRequiredProfileSuccess(profileRequirementList: ArrayList<ProfileRequirement>) {
                Log.d("required", "onCheckRequiredProfileSuccess: $profileRequirementList")
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // Only the first requirement is read, so the list must hold at least one entry. A
                // step other than "password" or "avatar" starts no screen, and the user stays
                // here.
                val step = profileRequirementList[0].stepName
                val action = profileRequirementList[0].action
                if (step == "password") {
                    // The requirement's own action and stepIndex 0 go to the required screen.
                    // finish removes the login screen from the back stack.
                    startActivity(
                        Intent(
                            applicationContext,
                            ChangePasswordRequiredActivity::class.java
                        )
                            .putExtra("action", action)
                            .putExtra("stepIndex", 0)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                } else if (step == "avatar") {
                    startActivity(
                        Intent(
                            applicationContext,
                            AvatarRequiredActivity::class.java
                        )
                            .putExtra("action", action)
                            .putExtra("stepIndex", 0)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
            }

            override fun onCheckRequiredProfileFailed(errorMessage: String) {
                loadingDialog.dismiss()
                if (!this@LogInActivity.isFinishing) {
                    runOnUiThread(
                        messageToast.getMessageToastRunnable(
                            errorMessage,
                            MessageToast.ERROR,
                            MessageToast.SHORT
                        )
                    )
                }
                // Logs out after a failed check, so a user who cannot pass the required steps is
                // not left signed in.
                m_session.logOut()
            }

        })
    }

    /**
     * Mirrors the profile listener's branching on the action extra, but goes straight to the next
     * screen for "login" or null, with no requirement check.
     */
    private fun getUserAvatarListener(): UserAvatarListener {
        return object : UserAvatarListener {
            override fun onGetUserAvatarStart() {}

            override fun onGetUserAvatarFailure(message: String) {
                loadingDialog.dismiss()
                m_session.logOut()
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }

            override fun onGetUserAvatarSuccess() {
                action = intent.getStringExtra("action")
                when(action) {
                    "login" -> {
                        loadingDialog.dismiss()
                        goToNextActivity()
                    }
                    "live" -> {
                        loadingDialog.dismiss()
                        goToLiveActivity()
                    }
                    null -> {
                        loadingDialog.dismiss()
                        goToNextActivity()
                    }
                    else -> {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@LogInActivity)
                        builder.setTitle("Error")
                        builder.setMessage("Link Error")
                        builder.setPositiveButton("Exit", { _,_ ->
                            this@LogInActivity.finish()
                        })
                        builder.setCancelable(false)
                        builder.show()
                    }
                }
            }

        }
    }

    /**
     * Keeps the reset dialog open on failure so the user can retry, and closes it on success.
     */
    fun getResetPasswordListener(): ForgotPasswordListener{
        return object : ForgotPasswordListener {
            override fun onStart() {
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                loadingDialog.dismiss()
                inputDialogResetPassword.show()
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }

            override fun onSuccess(message: String, email: String) {
                loadingDialog.dismiss()
                inputDialogResetPassword.dismiss()
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.SUCCESS,
                        MessageToast.LONG
                    )
                )
                // Puts the email returned by the reset into the username field, ready for the next
                // sign-in.
                runOnUiThread {
                    findViewById<EditText>(R.id.editTextUsername).setText(email)
                }
            }

        }
    }

    /**
     * Marks the session as logged in, then opens MainActivity if the walkthrough is done or
     * WalkthroughActivity if not. finish keeps back from returning to login.
     */
    fun goToNextActivity() {
        m_session.setIsLogin()
        if (m_session.isWalkthroughDone) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, WalkthroughActivity::class.java))
        }
        finish()
    }

    fun goToLiveActivity() {
        m_session.setIsLogin()
        val intent = Intent(this@LogInActivity, StreamingActivity::class.java)
        // Copies every extra from the launching intent to the stream screen. Extras are never null
        // on this path, because the "live" action was read from them.
        intent.putExtras(getIntent().extras!!)
        startActivity(intent)
        finish()
    }
}
