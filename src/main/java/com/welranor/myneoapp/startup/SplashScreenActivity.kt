/*
 * Plays a Lottie splash animation, and once it ends sets up the session and the app language and
 * picks the next screen. With no URI in the launching intent, it waits SPLASH_DELAY and routes by
 * the session's login and walkthrough flags. With a URI carrying sso_token and email, it verifies
 * the token through NetworkManager. On success, the listener dispatches by the "action" query
 * parameter to the login or streaming screen after the same delay. startInit assigns data,
 * m_session and mDelayHandler, so the runnables and listener callbacks depend on it having run
 * first.
 */
package com.welranor.myneoapp.startup

import android.animation.Animator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.StreamingActivity
import com.welranor.myneoapp.listener.LoginListener
import com.welranor.myneoapp.signupsignin.LogInActivity
import com.welranor.myneoapp.util.DeepLinkUtil
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.walkthrough.WalkthroughActivity

import java.util.Locale

class SplashScreenActivity : AppCompatActivity(){

    private var mDelayHandler : Handler? = null
    /**
     * In milliseconds, counted from the end of the animation, not from launch.
     */
    private val SPLASH_DELAY : Long = 500
    lateinit var networkManager : NetworkManager

    lateinit var m_session : SessionManager
    private var data : Uri? = null

    private var deviceLang : String = ""

    /**
     * Posted on mDelayHandler; the isFinishing check skips navigation if the activity is already
     * closing when the delay expires.
     */
    internal val mRunnable : Runnable = Runnable {
            if (!isFinishing)
            {
                //check logged in or not
                if(m_session.isLogin)
                {
                    //direct to walkthrough
                    if(!m_session.isWalkthroughDone)
                    {
                        val intent = Intent(this, WalkthroughActivity::class.java)
                        startActivity(intent)
                    }
                    else
                    {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                }
                else
                {
                    val intent = Intent(this, FirstScreenActivity::class.java)
                    startActivity(intent)
                }



                // Removes the splash from the back stack so Back does not return here.
                finish()
            }
    }

    private val deepLinkLogin : Runnable = Runnable {
        val intent = Intent(this@SplashScreenActivity, LogInActivity::class.java)
        // The extras that DeepLinkUtil builds from the link are forwarded unchanged to the target
        // screen. The same applies to deepLinkLive.
        val deepLinkHelper = DeepLinkUtil(data!!)
        intent.putExtras(deepLinkHelper.intentExtra)
        startActivity(intent)
        finish()
    }

    private val deepLinkLive : Runnable = Runnable {
        val intent = Intent(this@SplashScreenActivity, StreamingActivity::class.java)
        val deepLinkHelper = DeepLinkUtil(data!!)
        intent.putExtras(deepLinkHelper.intentExtra)
        startActivity(intent)
        finish()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        createNotificationChannel()
        // Built with the listener up front, but only used once startInit has found both a token
        // and an email.
        networkManager = NetworkManager(this, getLoginListener())

        val animationView : LottieAnimationView? = findViewById(R.id.lottieSplash)
        animationView?.addAnimatorListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator?) {

            }

            override fun onAnimationEnd(p0: Animator?) {
                // Nothing is set up until the animation finishes, so total splash time is the
                // animation length plus SPLASH_DELAY.
                startInit()
                findViewById<LottieAnimationView>(R.id.lottieSplash).cancelAnimation()
            }

            override fun onAnimationCancel(p0: Animator?) {

            }

            override fun onAnimationStart(p0: Animator?) {

            }
        })

        animationView?.playAnimation()
    }

    private fun startInit()
    {
        Log.d(localClassName, "startInit")
        // Non-null only when the activity was started with a URI.
        data = intent.data // trigger by deep link
        m_session = SessionManager(this)

        deviceLang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the system resources so the device language is read, not the app's possibly
            // overridden locale.
            Resources.getSystem().configuration.locales[0].language
        } else {
            Resources.getSystem().configuration.locale.language
        }

        // Must follow the m_session assignment, because it reads and writes appLanguage.
        setAppLanguage()
        //Initialize the Handler
        mDelayHandler = Handler()

        if(data != null)
        {
            Log.d(localClassName, "data is not null")
            if(data!!.getQueryParameter("sso_country") != null)
            {
                val server = data!!.getQueryParameter("sso_country")!!
                // Stores the link's country before token verification, so the verify call runs
                // against the new server value.
                m_session.server = server
            }
            val ssoToken = data!!.getQueryParameter("sso_token")
            val email = data!!.getQueryParameter("email")
            // Both parameters are required; if either is missing, the error dialog is shown and
            // the activity stays until Exit is pressed.
            if (ssoToken != null && email != null) networkManager.tokenVerify(ssoToken, email) else displayMessageError("Link Error")
        }
        else
        {
            mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
            Log.d(localClassName, "data null")
        }
    }

    private fun getLoginListener() : LoginListener
    {
        return object : LoginListener
        {
            override fun onLoginStart() {
                Log.d(localClassName, "onLoginStart")
            }

            override fun onLoginFailure(message: String) {
                // Wrapped in runOnUiThread so the dialog is shown on the main thread, whichever
                // thread reports the failure.
                runOnUiThread {
                    displayMessageError(message)
                    Log.d(localClassName, "onLoginFailure")
                }
            }

            override fun onLoginSuccess() {
                Log.d(localClassName, "onLoginSuccess")
                // Only reachable through tokenVerify, which startInit calls only after checking
                // that data is non-null.
                processDeepLink(data!!)
                Log.d(localClassName, "this is data $data")
            }
        }
    }

    private fun displayMessageError(message: String)
    {
        val builder = AlertDialog.Builder(this)
        with(builder)
        {
            setTitle("Error")
            setMessage(message)
            setPositiveButton("Exit") { dialogInterface, i ->
                finish()
            }
            setCancelable(false)
            // Skips showing a dialog for an activity that is already closing.
            if (!isFinishing)
            {
                show()
            }
        }
    }

    private fun processDeepLink(data : Uri)
    {
        val action = data.getQueryParameter("action")
        // For example, action=login opens LogInActivity and action=live opens StreamingActivity. A
        // missing or other value shows "Link Error".
        if(action == "login")
        {
            // mDelayHandler was assigned in startInit before tokenVerify was called, so it is set
            // by the time success arrives.
            mDelayHandler!!.postDelayed(deepLinkLogin, SPLASH_DELAY)
        }
        else if(action == "live")
        {
            mDelayHandler!!.postDelayed(deepLinkLive, SPLASH_DELAY)
        }
        else
        {
            runOnUiThread {
                displayMessageError("Link Error")
            }
        }
    }

    override fun onDestroy() {

        if(mDelayHandler != null) {
            // A null token removes every pending runnable, so no screen is started after
            // destruction.
            mDelayHandler!!.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    private fun setAppLanguage() {
        // A stored language takes precedence. On first run the device language is saved, so stored
        // "" with device "fr" stores "fr", and later device changes are ignored.
        if (m_session.appLanguage != "")
            deviceLang = m_session.appLanguage
        else m_session.appLanguage = deviceLang
        Log.d("locale2",deviceLang);
        val locale = Locale(deviceLang);
        Locale.setDefault(locale);
        val config = Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        // Applies the locale to this activity's resources, so later string lookups use it.
        resources.updateConfiguration(config, null);
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id is the app_name string. Creating an existing channel again does not reset
        // its importance or lights, so running this on every launch keeps the user's settings.
        val mNotificationChannel = NotificationChannel(getString(R.string.app_name), "myneo Notification", NotificationManager.IMPORTANCE_HIGH)
        mNotificationChannel.enableLights(true)
        mNotificationChannel.lightColor = Color.MAGENTA
        // Wait 0 ms, vibrate 10 ms, then pause 1000 ms.
        mNotificationChannel.vibrationPattern = longArrayOf(0, 10, 1000)
        mNotificationManager.createNotificationChannel(mNotificationChannel)
    }
}
