/*
 * Starts the walkthrough only after a chain of network checks: onCreate requests study progress,
 * and success with access requests the user profile. The ViewPager gets its pages through
 * initLayout, which runs on profile success or on either avatar callback. A failed progress or
 * profile request, or missing access, sends the user to FirstScreenActivity and closes this
 * screen. Reaching page index 3 records the walkthrough as done in the session and shows the close
 * button, which opens MainActivity.
 */
package com.welranor.myneoapp.walkthrough

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.listener.UserAvatarListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager

class WalkthroughActivity : AppCompatActivity() {

    lateinit var m_session: SessionManager
    lateinit var networkManager: NetworkManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters: initMandatory sets the content view that initListener searches and builds
        // the networkManager used below.
        initMandatory()
        initListener()

        networkManager.getStudyProgress()
    }

    fun initMandatory(){
        m_session = SessionManager(this)
        networkManager = NetworkManager(this, userProfileListener(), studyProgressListener(), userAvatarListener())
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)

        setContentView(R.layout.activity_walkthrough)
    }

    /**
     * Runs only from network callbacks, posted to the UI thread, so pages are created only once
     * those requests have answered.
     */
    fun initLayout(){
        val adapter = ViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).adapter = adapter
    }

    fun initListener(){
        // The button starts invisible; INVISIBLE keeps its space in the layout, unlike GONE.
        findViewById<ImageButton>(R.id.buttonClose).visibility = buttonCloseOption(false, false)

        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // The radio button at the same child index as the page is checked, so the group
                // needs at least as many children as the pager has pages.
                findViewById<RadioGroup>(R.id.radiogroup).check(findViewById<RadioGroup>(R.id.radiogroup).getChildAt(position).id)

                when (position) {
                    // Index 3 is the fourth page; leaving it hides the button again, but the done
                    // flag stays set.
                    3   ->  {
                        findViewById<ImageButton>(R.id.buttonClose).visibility = buttonCloseOption(true, true)
                        m_session.setIsWalkthroughDone(true)
                    }

                    else    ->  findViewById<ImageButton>(R.id.buttonClose).visibility = buttonCloseOption(false, false)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun studyProgressListener(): StudyProgressListener {
        return object: StudyProgressListener {
            override fun onGetStudyProgressStart() {
                // The check avoids a second show on a dialog that is already showing.
                if(!loadingDialog.isShowing) {
                    loadingDialog.show()
                }
            }

            override fun onGetStudyProgressFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))

                // Failure ends the chain: the user returns to the first screen and this activity
                // finishes so it is not left behind.
                startActivity(Intent(this@WalkthroughActivity, FirstScreenActivity::class.java))
                finish()
            }

            override fun onGetStudyProgressSuccess() {
                // Without access the user is logged out and sent away; with it, the profile
                // request is the next step and the loading dialog stays up.
                if(!StudyProgress.isHaveAccess) {
                    if(loadingDialog.isShowing) {
                        loadingDialog.dismiss()
                    }

                    this@WalkthroughActivity.noApplicationAccess()
                } else  {
                    networkManager.getUserProfile()
                }
            }
        }
    }

    private fun userProfileListener(): UserProfileListener {
        return object : UserProfileListener {
            override fun onGetUserProfileStart() {
            }

            override fun onGetUserProfileFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
                // As when study progress fails, the user goes back to the first screen.
                startActivity(Intent(this@WalkthroughActivity, FirstScreenActivity::class.java))
                finish()
            }

            override fun onGetUserProfileSuccess() {
                loadingDialog.dismiss()
                // initLayout touches views, so it is posted to the UI thread.
                runOnUiThread{ initLayout() }
            }
        }
    }

    private fun userAvatarListener(): UserAvatarListener {
        return object : UserAvatarListener {
            override fun onGetUserAvatarStart() {
            }

            override fun onGetUserAvatarFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
                // An avatar failure is only reported; the walkthrough still builds its pages.
                runOnUiThread{ initLayout() }
            }

            override fun onGetUserAvatarSuccess() {
                loadingDialog.dismiss()
                runOnUiThread{ initLayout() }
            }
        }
    }

    private fun noApplicationAccess(){
        runOnUiThread{ Toast.makeText(this, getString(R.string.no_access), Toast.LENGTH_LONG).show()}
        m_session.logOut()
        startActivity(Intent(this, FirstScreenActivity::class.java))
        finish()
    }

    /**
     * Returns VISIBLE only when both flags are true; every call passes them equal, so they act as
     * one show/hide switch.
     */
    private fun buttonCloseOption(isClickable: Boolean, isFocusable: Boolean): Int{
        if(isClickable && isFocusable){
            return View.VISIBLE
        }else{
            return View.INVISIBLE
        }
    }

}
