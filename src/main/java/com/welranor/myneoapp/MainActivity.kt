/*
 * Runs the signed-in home screen. onCreate builds the session, one NetworkManager wired to seven
 * listener objects, the dialogs and the layout, and every later step relies on that order. Data
 * moves as request then callback: onStart asks for the profile and the study progress, and the
 * study-progress success draws the progress ring, the scatter stars and the live badge, then
 * starts or fetches the banner carousel. onResume checks the app version and binds the Pusher
 * channel, whose events toggle the live badge. Shared state lives in global holders (UserProfile,
 * StudyProgress, BannerList, GlobalVar) that the callbacks fill and the views read. Sign-out
 * deletes a known push token on the server first and logs out only after that succeeds.
 */
package com.welranor.myneoapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welranor.myneoapp.certifications.CertificationsActivity
import com.welranor.myneoapp.listener.BannerDataListener
import com.welranor.myneoapp.listener.CheckAppVersionListener
import com.welranor.myneoapp.listener.DeviceTokenListener
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.listener.UserAvatarListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.media.MediaActivityNew
import com.welranor.myneoapp.model.Banner
import com.welranor.myneoapp.model.BannerList
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.moreapps.AppUpdateDialog
import com.welranor.myneoapp.moreapps.MoreAppsActivity
import com.welranor.myneoapp.profile.ProfileActivity
import com.welranor.myneoapp.settings.SettingsActivity
import com.welranor.myneoapp.startup.FirstScreenActivity
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.AppUtil.dpToPx
import com.welranor.myneoapp.util.AppUtil.makeLinks
import com.welranor.myneoapp.util.AppUtil.setProfilePic
import com.welranor.myneoapp.util.ConfirmationDialog
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.ScatterEntry
import com.welranor.myneoapp.util.ScatterView
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.version.AppVersion
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent
import com.pusher.client.channel.PusherEvent

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File-level tag used by the log calls that name TAG; other calls log under their own literal
 * tags.
 */
private val TAG = MainActivity::class.java.simpleName

class MainActivity : AppCompatActivity() {
    //region Initialization
    lateinit var m_session: SessionManager
    /**
     * Banner step that shows one image and reposts itself; it is lateinit because it exists only
     * after startBanner finds a non-empty list, which is why onPause and onDestroy wrap
     * removeCallbacks in a catch.
     */
    private lateinit var runnable: Runnable
    /**
     * Created during construction on the main thread, so every banner step runs on the main
     * looper, keeping index and the ImageSwitcher on one thread.
     */
    private val mHandler = Handler()
    private val imageBannerList = ArrayList<Drawable>()
    lateinit var loadingDialog: LoadingDialog
    lateinit var appUpdateDialog: AppUpdateDialog
    lateinit var confirmationDialog: ConfirmationDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    /**
     * Position of the next banner to load, not the one on screen: the step wraps it to 0 at the
     * list size, loads it, then increments it, and the switcher click reads index - 1.
     */
    private var index = 0
    /**
     * FCM token set by initPushNotification; while it is null, GL sign-out skips the server delete
     * and logs out at once.
     */
    private var deviceTokenFcm: String? = null
    /**
     * Token read by the non-GL sign-out branch; when it is null that branch logs out without a
     * server call.
     */
    private var deviceTokenPushy: String? = null

    /**
     * Progress ring, looked up in initMandatory after setContentView; the !! uses in initListener
     * and in the progress methods rely on that having run.
     */
    private var decoView: DecoView? = null
    //endregion

    //region ON CREATE & PUBLIC FUNCTIONS
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(this.localClassName, "onCreate")

        // Must run first: it inflates the layout and creates m_session, networkManager and the
        // dialogs that every later init step and callback uses.
        initMandatory()

        // Needs m_session and networkManager from initMandatory; only GL sessions with working
        // Play services register for FCM.
        initPushNotification()

        initLayout()

        // Uses the inflated layout and the session language to build the EULA and privacy-policy
        // links.
        initEula()

        //anim
        runOnUiThread { initAnim() }

        // Wires clicks after the views exist; decoView!! throws if initMandatory has not set it.
        initListener()

        initVersion()
    }

    /**
     * The token arrives asynchronously. On success it is stored and posted to the server as a GL
     * "create", so sign-out can later delete the same token. Failure is only logged, which leaves
     * deviceTokenFcm null.
     */
    private fun initPushNotification() {
        Log.d(this.localClassName, "server: ${m_session.serverGLorCN}")
        if (isUseFcm()) {
            // The default FirebaseApp is initialized before FirebaseMessaging.getInstance is used.
            FirebaseApp.initializeApp(this)
            FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d("firebase", "device-token created: ${task.result}")
                            deviceTokenFcm = task.result
                            networkManager.postDeviceToken(deviceTokenFcm!!, "GL", "create")
                        } else {
                            Log.d("firebase", "firebase initialization unsuccessful")
                        }
                    }
        }
    }

    /**
     * Runs on every return to the screen, so the version check and the Pusher binding repeat each
     * time; PusherManager keeps a single connection for the process.
     */
    override fun onResume() {
        super.onResume()
        networkManager.checkAppVersion()
        initPusher()

        // A leftover loading dialog is dismissed here only when the activity is already finishing;
        // otherwise a showing dialog stays up.
        if (loadingDialog.isShowing && this.isFinishing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Back first closes an open drawer; with the drawer closed it ends this activity and every
     * activity below it in the task through finishAffinity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START)
        else finishAffinity()
    }

    /**
     * Each start refreshes the profile and the study progress, whose success callbacks redraw the
     * header, ring and banner. It also closes the drawer, so returning from a menu screen shows
     * the main content.
     */
    override fun onStart() {
        super.onStart()
        initProfilePic()
        networkManager.getStudyProgress()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                GravityCompat.START
        )
        super.onStart()
    }

    /**
     * Glide requests for this activity are paused on the UI thread before finishing, so queued
     * banner and avatar loads stop.
     */
    override fun finish() {
        runOnUiThread { Glide.with(this).pauseRequests() }
        super.finish()
    }

    override fun onDestroy() {
        try {
            // removeCallbacks on an unset lateinit throws UninitializedPropertyAccessException,
            // which is a RuntimeException, so the catch absorbs it.
            mHandler.removeCallbacks(runnable)
        } catch (e: RuntimeException) {
            // runnable is not set until the banner has started
        }
        super.onDestroy()

        findViewById<LottieAnimationView>(R.id.lottieBackground).cancelAnimation()
    }

    override fun onPause() {
        try {
            // Stops the five-second banner loop while paused; the next onStart restarts it through
            // the study-progress success callback.
            mHandler.removeCallbacks(runnable)
        } catch (e: RuntimeException) {
            // runnable is not set until the banner has started
        }
        super.onPause()
    }
    //endregion

    //region INITIALIZATION
    private fun initMandatory() {
        m_session = SessionManager(this)
        // One NetworkManager serves every request on this screen, and each listener handles the
        // callbacks for one kind of request.
        networkManager = NetworkManager(
                this,
                getUserProfileListener(),
                getUserAvatarListener(),
                getBannerDataListener(),
                getStudyProgressListener(),
                getStoreListListener(),
                checkAppVersionListener(),
                getDeviceTokenListener()
        )
        loadingDialog = LoadingDialog(this)
        appUpdateDialog = AppUpdateDialog(this)
        confirmationDialog = ConfirmationDialog(this)
        messageToast = MessageToast(this)

        // The layout must be set before any findViewById, including the decoView lookup just below
        // and those in the later init steps.
        setContentView(R.layout.activity_main)

        decoView = findViewById(R.id.decoTrackProgress)

        imageBannerList.clear()
    }

    /**
     * Prepares the banner switcher. The factory supplies the child views the ImageSwitcher swaps
     * between, each filling the frame with center-crop scaling. New banners slide in from the
     * right while the old one slides out to the left.
     */
    private fun initLayout() {
        val imageSwitcher = findViewById<ImageSwitcher>(R.id.imageSwitcherNew)

        imageSwitcher?.setFactory {
            val imageView = ImageView(applicationContext)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams =
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )

            imageView
        }


        findViewById<ImageSwitcher>(R.id.imageSwitcherNew).setOutAnimation(
                AnimationUtils.loadAnimation(
                        this,
                        R.anim.slide_out_left
                )
        )
        findViewById<ImageSwitcher>(R.id.imageSwitcherNew).setInAnimation(
                AnimationUtils.loadAnimation(
                        this,
                        R.anim.slide_in_right
                )
        )
    }

    /**
     * Styles the live section from UserProfile.live_access, which the profile request fills. It
     * runs from onCreate and again after every profile success, so each branch resets the stars,
     * the card's clickability, the coaching points, the study-points bias and the live colors as a
     * whole.
     */
    private fun initAnim() {
        if (!this.isFinishing) {
            // The avatar load is skipped once the activity is finishing, because Glide rejects
            // loads for a destroyed activity.
            Glide.with(this).load(UserProfile.avatar).into(findViewById<ImageView>(R.id.imageViewProfilePic))
        }

        if (UserProfile.live_access) {
            findViewById<ImageView>(R.id.buttonLiveNew).setImageResource(R.drawable.ic_mna_live)
            findViewById<ScatterView>(R.id.scatterViewNew).clearViews()
            findViewById<ScatterView>(R.id.scatterViewNew).addImages(
                    this, 20, 15, arrayOf(
                    ScatterEntry(Color.parseColor("#49c5fe"), R.drawable.star),
                    ScatterEntry(Color.parseColor("#ffffff"), R.drawable.star),
                    ScatterEntry(Color.parseColor("#f7f052"), R.drawable.star),
                    ScatterEntry(Color.parseColor("#6c82c8"), R.drawable.star)
            )
            )
            findViewById<ScatterView>(R.id.scatterViewNew).setHaphazardize(true)

            findViewById<CardView>(R.id.cvLive).isClickable = true
            findViewById<CardView>(R.id.cvLive).isFocusable = true
            findViewById<LinearLayout>(R.id.layoutCoachingPoints).visibility = View.VISIBLE

            // With coaching points shown, the study points move left to bias 0.2 so both fit; bias
            // 0.5 in the other branch centers them once the coaching points are gone.
            val params = findViewById<LinearLayout>(R.id.layoutStudyPoints).layoutParams as ConstraintLayout.LayoutParams
            params.horizontalBias = 0.2f
            findViewById<LinearLayout>(R.id.layoutStudyPoints).layoutParams = params

            findViewById<AppCompatTextView>(R.id.tvLive).setTextColor(
                    ContextCompat.getColor(
                            applicationContext,
                            R.color.grey6
                    )
            )
            findViewById<ConstraintLayout>(R.id.layoutLive).setBackgroundColor(Color.TRANSPARENT)
        } else {
            // Without live access the live card is made non-clickable and greyed out, and the
            // coaching points use GONE, so they take no space.
            findViewById<ImageView>(R.id.buttonLiveNew).setImageResource(R.drawable.ic_mna_live_disabled)
            findViewById<ScatterView>(R.id.scatterViewNew).clearViews()
            findViewById<ScatterView>(R.id.scatterViewNew).addImages(
                    this, 20, 15, arrayOf(
                    ScatterEntry(Color.parseColor("#49c5fe"), R.drawable.star),
                    ScatterEntry(Color.parseColor("#ffffff"), R.drawable.star),
                    ScatterEntry(Color.parseColor("#6c82c8"), R.drawable.star)
            )
            )
            findViewById<ScatterView>(R.id.scatterViewNew).setHaphazardize(true)

            findViewById<CardView>(R.id.cvLive).isClickable = false
            findViewById<CardView>(R.id.cvLive).isFocusable = false
            findViewById<LinearLayout>(R.id.layoutCoachingPoints).visibility = View.GONE

            val params = findViewById<LinearLayout>(R.id.layoutStudyPoints).layoutParams as ConstraintLayout.LayoutParams
            params.horizontalBias = 0.5f
            findViewById<LinearLayout>(R.id.layoutStudyPoints).layoutParams = params

            findViewById<AppCompatTextView>(R.id.tvLive).setTextColor(
                    ContextCompat.getColor(
                            applicationContext,
                            R.color.grey_overlay
                    )
            )
            findViewById<ConstraintLayout>(R.id.layoutLive).setBackgroundColor(
                    ContextCompat.getColor(
                            applicationContext,
                            R.color.grey5
                    )
            )
        }
    }
    //endregion

    //region INITIALIZATION LISTENER
    private fun initListener() {
        // Tapping the ring requests the study progress again, and its success redraws the ring and
        // restarts the banner.
        decoView!!.setOnClickListener { networkManager.getStudyProgress() }

        findViewById<ImageButton>(R.id.buttonLeft).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
            )
        }

        // The screens opened below use FLAG_ACTIVITY_SINGLE_TOP, which reuses an instance only
        // when that screen is already on top of the task.
        findViewById<Button>(R.id.buttonSettings).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            SettingsActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        findViewById<Button>(R.id.buttonMoreApps).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            MoreAppsActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // Sign-out asks for confirmation first. GL sessions use deviceTokenFcm and others use
        // deviceTokenPushy. With a token, the server is asked to delete it under the loading
        // dialog, and the device-token listener calls logout on a "delete" success. Without a
        // token, logout runs at once.
        findViewById<Button>(R.id.buttonSignOut).setOnClickListener {
            val title = resources.getString(R.string.information)
            val message = resources.getString(R.string.are_you_sure_to_log_out)
            confirmationDialog.show(title, message,
                    {
                        if (m_session.serverGLorCN == "GL") {
                            if (deviceTokenFcm != null) {
                                Log.d(
                                        "firebase",
                                        "device-token deleted: $deviceTokenFcm"
                                )
                                networkManager.postDeviceToken(deviceTokenFcm!!, "GL", "delete")
                                loadingDialog.show()
                            } else logout()
                        } else {
                            if (deviceTokenPushy != null) {
                                Log.d(
                                        "pushy",
                                        "device-token deleted: $deviceTokenPushy"
                                )
                                networkManager.postDeviceToken(deviceTokenPushy!!, "CN", "delete")
                                loadingDialog.show()
                            } else logout()
                        }
                    }, {
                confirmationDialog.dismiss()
            }
            )
        }

        // Sets the shared WEBVIEW_TITLE and URL_NOW fields just before starting the web view
        // screen; the help page is picked by a case-insensitive ZH language check.
        findViewById<Button>(R.id.buttonFaq).setOnClickListener {
            val title = resources.getString(R.string.faq)
            GlobalVar.WEBVIEW_TITLE = title
            GlobalVar.URL_NOW = if (m_session.appLanguage.equals("ZH", true)) {
                "https://help.example/hc/zh-cn"
            } else {
                "https://help.example"
            }
            startActivity(
                    Intent(
                            this,
                            WebViewActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        findViewById<ImageView>(R.id.imageViewProfilePic).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            ProfileActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // The social-media card opens the same MoreAppsActivity as the drawer's more-apps button.
        findViewById<CardView>(R.id.cvSocialMedia).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            MoreAppsActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        findViewById<CardView>(R.id.cvJourneySoFar).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            CertificationsActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        findViewById<CardView>(R.id.cvMedia).setOnClickListener {
            startActivity(
                    Intent(
                            this,
                            MediaActivityNew::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // Hands off to the other app by deep link; goToNsa covers the case where it is not
        // installed.
        findViewById<Button>(R.id.buttonStudyNew).setOnClickListener {
            goToNsa()
        }

        // The live URL is the live base plus the token, the username, the lowercased server name
        // and the device's UTC offset; serverName!! throws if the session has no server name.
        findViewById<CardView>(R.id.cvLive).setOnClickListener {
            val title = resources.getString(R.string.live)
            GlobalVar.WEBVIEW_TITLE = title
            // The offset comes from pattern ZZZ: "+0800" loses its plus sign and gets a colon
            // before the last two digits, giving "08:00", while "-0500" keeps its minus and
            // becomes "-05:00".
            GlobalVar.URL_NOW =
                    GlobalVar.getUrl("GET_LIVE_URL", m_session.server) + m_session.token + "/username/" + m_session.username + "/webview/1/country/" + m_session.serverName!!.toLowerCase() + "/timezone/" + SimpleDateFormat(
                            "ZZZ",
                            Locale.getDefault()
                    ).format(Date()).removePrefix("+").let { StringBuilder(it).insert(it.length - 2, ":").toString() }

            Log.d(TAG, "URL: ${GlobalVar.getUrl("GET_LIVE_URL", m_session.server)}")
            startActivity(
                    Intent(
                            this,
                            WebViewActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // When the server's study-button title reads "Placement Test" in any case, the card shows
        // the server's alert text and continues to the other app on confirm. Otherwise it opens
        // the placement-test page with the token and username joined by "&".
        findViewById<CardView>(R.id.cvPlacementTest).setOnClickListener {

            if (StudyProgress.buttonTitle.equals("Placement Test", true)) {
                confirmationDialog.show(
                        StudyProgress.alertTitle,
                        StudyProgress.alertMessage,
                        { confirmationDialog.dismiss(); goToNsa() },
                        { confirmationDialog.dismiss() }
                )
            } else {
                val title = resources.getString(R.string.placement_test)
                GlobalVar.WEBVIEW_TITLE = title
                GlobalVar.URL_NOW =
                        GlobalVar.getUrl("GET_PLACEMENT_TEST_URL", m_session.server) + m_session.token + "&" + m_session.username
                Log.d(TAG, "URL: ${GlobalVar.getUrl("GET_PLACEMENT_TEST_URL", m_session.server)}")
                startActivity(
                        Intent(
                                this,
                                WebViewActivity::class.java
                        ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            }
        }

        // The records URL appends the token and a "/username/" path segment to the server-specific
        // base.
        findViewById<CardView>(R.id.cvMyRecords).setOnClickListener {
            val title = resources.getString(R.string.my_records)
            GlobalVar.WEBVIEW_TITLE = title
            GlobalVar.URL_NOW =
                    GlobalVar.getUrl("GET_MY_RECORD_URL", m_session.server) + m_session.token + "/username/" + m_session.username
            Log.d(
                    "MyRecords",
                    "URL: ${GlobalVar.getUrl("GET_MY_RECORD_URL", m_session.server)}"
            )
            startActivity(
                    Intent(
                            this,
                            WebViewActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // Opens the link of the banner on screen through index - 1. The range check covers a click
        // before the first step (index 0) and an index beyond a shrunken list. Example: with three
        // banners, after the third step index is 3 and the click opens listBanner[2]; empty URLs
        // are ignored.
        findViewById<ImageSwitcher>(R.id.imageSwitcherNew).setOnClickListener {
            // index already points past the banner currently shown
            val idx = index
            if (idx > 0 && idx <= BannerList.listBanner.size) {
                val url = BannerList.listBanner[idx - 1].url
                if (!url.equals("")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
    }
    //endregion

    //region USER PROFILE
    private fun initProfilePic() {
        // Only sends the request; the picture and name are set later by the profile and avatar
        // listeners.
        networkManager.getUserProfile()
    }
    //endregion

    private fun goToNsa() {
        // Launches the other app through its custom scheme, passing username, token and server
        // URL-encoded so characters such as "&" or "+" cannot break the query. The intent is
        // pinned to one package, so a missing install raises ActivityNotFoundException. Servers
        // named CN or China (any case) then fetch the store list, whose success shows the update
        // dialog; other servers open the store page instead.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val username_encode = URLEncoder.encode(m_session.username, "UTF-8")
        val token_encode = URLEncoder.encode(m_session.token, "UTF-8")
        val server_encode = URLEncoder.encode(m_session.server, "UTF-8")
        val deeplink_link = getString(R.string.nsa_app_scheme) +
                "://login?email=" + username_encode +
                "&token=" + token_encode +
                "&country=" + server_encode

        Log.d("deeplink", getString(R.string.nsa_app_scheme) + "://login")

        try {
            Log.d("deeplink", "try deeplink")
            intent.data =
                    Uri.parse(deeplink_link)
            intent.setPackage("com.nexgen.nsa")
            startActivity(intent)
        } catch (exc: ActivityNotFoundException) {
            if (m_session.server.equals("CN", true) || m_session.server.equals(
                            "China",
                            true
                    )
            ) networkManager.getStoreList()
            else {
                // Clearing the package removes the pin, so any handler of the market URI can take
                // the intent.
                intent.setPackage(null)
                intent.data = Uri.parse(
                        "market://details?id=com.nexgen.nsa"
                )
                startActivity(intent)
            }
        }
    }

    /**
     * Reuses BannerList when it already holds banners from an earlier fetch; otherwise it requests
     * them, and the banner listener's success starts the loop.
     */
    private fun initBanner() {
        if (BannerList.listBanner.size > 0) {
            if (!this.isFinishing) startBanner()
        } else networkManager.getBannerList()
    }

    //region START ANIMATION
    private fun startAnim() {
        // Runs after each study-progress success. It closes the loading dialog, shows a
        // non-cancelable alert when the trial has expired and the server asks for one, fills the
        // level and point texts, draws one or two rings, and starts the stars from the ring
        // center.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }

        if (StudyProgress.isTrialExpired && StudyProgress.isAlertShow) {
            val builder = AlertDialog.Builder(this)
            builder.setIcon(R.drawable.ico_error)
            builder.setTitle(StudyProgress.alertTitle)
            builder.setMessage(StudyProgress.alertMessage)
            builder.setCancelable(false)
            builder.setPositiveButton("Ok") { dialogInterface, _ -> dialogInterface.dismiss() }
            val dialog = builder.create()
            dialog.show()
        }

        val certView = findViewById<TextView>(R.id.tvCertificationLevel)

        // The ring center is in the parent's pixel coordinates, using integer division; for
        // example, left 40 and width 301 give 40 + 150 = 190.
        val centerX = findViewById<DecoView>(R.id.decoTrackProgress).left + findViewById<DecoView>(
                R.id.decoTrackProgress
        ).width.div(
                2
        )
        val centerY = findViewById<DecoView>(R.id.decoTrackProgress).top + findViewById<DecoView>(
                R.id.decoTrackProgress
        ).height.div(
                2
        )

        certView.text = StudyProgress.certificationLevel
        findViewById<TextView>(R.id.textStudyPoints).text =
                AppUtil.integerToStringNoDecimal(StudyProgress.studyPointsUntilToday)
        findViewById<TextView>(R.id.textCoachPoints).text =
                AppUtil.integerToStringNoDecimal(StudyProgress.livePointsUntilToday)

        if (UserProfile.live_access) {
            multiProgress(
                    StudyProgress.livePointsUntilToday,
                    StudyProgress.livePointsToPass,
                    StudyProgress.studyPointsUntilToday,
                    StudyProgress.studyPointsToPass
            )

            val params = certView.layoutParams as ViewGroup.MarginLayoutParams
            // setMargins takes pixels, so these are 22 px at any screen density; they are applied
            // only in the live branch.
            params.setMargins(22, 0, 22, 0)
        } else {
            singleProgress(
                    StudyProgress.studyPointsUntilToday,
                    StudyProgress.studyPointsToPass
            )
        }

        startScatterAnim(centerX, centerY)
    }

    /**
     * Draws one ring. deleteAll drops earlier series and events so repeated calls start clean,
     * then a full grey track and a gradient series starting at 0 are added. The returned index
     * targets the animation. The value is a percentage of the pass mark: 30 of 120 points gives
     * 25f. Float division turns a pass mark of 0 into Infinity or NaN rather than an exception.
     */
    private fun singleProgress(currentValue: Int, maxValue: Int) {
        decoView!!.deleteAll()
        val lineWidth = dpToPx(10f)

        val currentVal = 100f * (currentValue.toFloat() / maxValue.toFloat())

        var progressSeriesIndex = 0

        val colors = IntArray(2)

        colors[0] = ContextCompat.getColor(applicationContext, R.color.blue5)
        colors[1] = ContextCompat.getColor(applicationContext, R.color.blue6)

        decoView!!.addSeries(
                SeriesItem.Builder(
                        ContextCompat.getColor(
                                applicationContext,
                                R.color.grey_overlay
                        )
                )
                        .setRange(0f, 100f, 100f)
                        .setInitialVisibility(true)
                        .setLineWidth(lineWidth)
                        .setCapRounded(true)
                        .build()
        )
        progressSeriesIndex = decoView!!.addSeries(
                SeriesItem.Builder(
                        colors[1], colors[0]
                )
                        .setRange(0f, 100f, 0f)
                        .setInterpolator(OvershootInterpolator())
                        .setLineWidth(lineWidth)
                        .setCapRounded(true)
                        .build()
        )

        // Moves the series from 0 to currentVal over 2500 ms after a 250 ms delay; the overshoot
        // interpolator lets the arc pass the target briefly before it settles.
        decoView!!.addEvent(
                DecoEvent.Builder(currentVal)
                        .setIndex(progressSeriesIndex)
                        .setDuration(2500)
                        .setDelay(250)
                        .build()
        )
    }

    /**
     * Draws two concentric rings. The outer track and series show coaching points, and the inner
     * ones, pulled in by a 12.5 dp inset on both axes, show study points. Both series start from 0
     * together. Example: 45 of 60 coaching points gives 75f, and 10 of 40 study points gives 25f.
     */
    private fun multiProgress(
            coachValue: Int,
            coachMaxValue: Int,
            studyValue: Int,
            studyMaxValue: Int
    ) {
        decoView!!.deleteAll()
        val lineWidth = dpToPx(10f)

        val studyInsets = dpToPx(12.5f)

        val coachVal = 100f * (coachValue.toFloat() / coachMaxValue.toFloat())
        val studyVal = 100f * (studyValue.toFloat() / studyMaxValue.toFloat())

        var coachSeriesIndex = 0
        var studySeriesIndex = 0

        val coachColors = IntArray(2)
        val studyColors = IntArray(2)

        coachColors[0] = ContextCompat.getColor(applicationContext, R.color.yellow2)
        coachColors[1] = ContextCompat.getColor(applicationContext, R.color.yellow3)

        studyColors[0] = ContextCompat.getColor(applicationContext, R.color.blue5)
        studyColors[1] = ContextCompat.getColor(applicationContext, R.color.blue6)

        decoView!!.addSeries(
                SeriesItem.Builder(
                        ContextCompat.getColor(
                                applicationContext,
                                R.color.grey_overlay
                        )
                )
                        .setRange(0f, 100f, 100f)
                        .setInitialVisibility(true)
                        .setLineWidth(lineWidth)
                        .setCapRounded(true)
                        .build()
        )

        decoView!!.addSeries(
                SeriesItem.Builder(
                        ContextCompat.getColor(
                                applicationContext,
                                R.color.grey_overlay
                        )
                )
                        .setRange(0f, 100f, 100f)
                        .setInitialVisibility(true)
                        .setLineWidth(lineWidth)
                        .setInset(PointF(studyInsets, studyInsets))
                        .setCapRounded(true)
                        .build()
        )
        coachSeriesIndex = decoView!!.addSeries(
                SeriesItem.Builder(
                        coachColors[1], coachColors[0]
                )
                        .setRange(0f, 100f, 0f)
                        .setInterpolator(OvershootInterpolator())
                        .setLineWidth(lineWidth)
                        .setCapRounded(true)
                        .build()
        )

        studySeriesIndex = decoView!!.addSeries(
                SeriesItem.Builder(
                        studyColors[1], studyColors[0]
                )
                        .setRange(0f, 100f, 0f)
                        .setInterpolator(OvershootInterpolator())
                        .setLineWidth(lineWidth)
                        .setInset(PointF(studyInsets, studyInsets))
                        .setCapRounded(true)
                        .build()
        )

        // Both events share the same duration and delay, so the two arcs grow at the same time.
        decoView!!.addEvent(
                DecoEvent.Builder(coachVal)
                        .setIndex(coachSeriesIndex)
                        .setDuration(2500)
                        .setDelay(250)
                        .build()
        )

        decoView!!.addEvent(
                DecoEvent.Builder(studyVal)
                        .setIndex(studySeriesIndex)
                        .setDuration(2500)
                        .setDelay(250)
                        .build()
        )
    }

    /**
     * The burst starts at the ring center computed in startAnim; the other arguments go to
     * ScatterView.start as they are.
     */
    private fun startScatterAnim(x: Int, y: Int) {
        findViewById<ScatterView>(R.id.scatterViewNew).start(
                x,
                y,
                3500,
                500,
                0,
                44
        )
    }
    //endregion

    //region LOGOUT
    private fun logout() {
        // Clears the session, closes both dialogs that sign-out may have left open, opens the
        // first screen and finishes. It is called directly when no push token is known, and from
        // the device-token listener after a "delete" success.
        m_session.logOut()
        confirmationDialog.dismiss()
        loadingDialog.dismiss()
        startActivity(
                Intent(
                        this,
                        FirstScreenActivity::class.java
                ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
        finish()
    }
    //endregion

    private fun getUserProfileListener(): UserProfileListener {
        // The start callback shows the loading dialog only when it is not already up. Success runs
        // initAnim again, since live_access may have changed, and sets the name; both happen on
        // the UI thread.
        return object : UserProfileListener {
            override fun onGetUserProfileStart() {
                if (!this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.show()
                }
            }

            override fun onGetUserProfileFailure(message: String) {
                if (this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.dismiss()
                }

                this@MainActivity.runOnUiThread(
                        this@MainActivity.messageToast.getMessageToastRunnable(
                                message,
                                MessageToast.ERROR,
                                MessageToast.LONG
                        )
                )
            }

            override fun onGetUserProfileSuccess() {
                this@MainActivity.runOnUiThread {
                    this@MainActivity.initAnim()
                    this@MainActivity.findViewById<TextView>(R.id.textViewName).text =
                            UserProfile.name
                }
            }
        }
    }

    private fun getUserAvatarListener(): UserAvatarListener {
        return object : UserAvatarListener {
            override fun onGetUserAvatarStart() {}

            /**
             * Failure dismisses the loading dialog before switching threads, then posts an error
             * toast.
             */
            override fun onGetUserAvatarFailure(message: String) {
                this@MainActivity.loadingDialog.dismiss()

                this@MainActivity.runOnUiThread(
                        this@MainActivity.messageToast.getMessageToastRunnable(
                                message,
                                MessageToast.ERROR,
                                MessageToast.LONG
                        )
                )
            }

            /**
             * Success sets the picture through AppUtil.setProfilePic and refreshes the name on the
             * UI thread.
             */
            override fun onGetUserAvatarSuccess() {
                this@MainActivity.runOnUiThread {
                    val imageView = this@MainActivity.findViewById<ImageView>(
                            R.id.imageViewProfilePic
                    )
                    setProfilePic(imageView)
                    this@MainActivity.findViewById<TextView>(R.id.textViewName).text =
                            UserProfile.name
                }
            }
        }
    }

    private fun getBannerDataListener(): BannerDataListener {
        return object : BannerDataListener {
            override fun onGetBannerDataStart() {
                if (!this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.show()
                }
            }

            override fun onGetBannerDataFailure(message: String) {
                if (this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.dismiss()
                }
            }

            /**
             * Success replaces the shared BannerList contents instead of appending, so repeated
             * fetches do not duplicate banners, then starts the loop unless the activity is
             * finishing. Failure only closes the loading dialog, leaving the loading placeholder
             * in place.
             */
            override fun onGetBannerDataSuccess(bannerList: ArrayList<Banner>) {
                BannerList.listBanner.clear()
                BannerList.listBanner.addAll(bannerList)

                Log.d("XXXBannerDataSize", bannerList.size.toString())

                if (this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.dismiss()
                }

                if (!this@MainActivity.isFinishing) {
                    this@MainActivity.startBanner()
                }
            }
        }
    }

    private fun getStudyProgressListener(): StudyProgressListener {
        return object : StudyProgressListener {
            override fun onGetStudyProgressStart() {
                Log.d("StudyProgress", "Start")
            }

            /**
             * Failure sends the user back to the first screen and finishes this one; the plain
             * Toast in the catch is the fallback when posting the MessageToast runnable throws.
             */
            override fun onGetStudyProgressFailure(message: String) {
                Log.d("StudyProgress", "Failed")

                try {
                    this@MainActivity.runOnUiThread(
                            this@MainActivity.messageToast.getMessageToastRunnable(
                                    message,
                                    MessageToast.ERROR,
                                    MessageToast.LONG
                            )
                    )
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                }

                this@MainActivity.startActivity(
                        Intent(
                                this@MainActivity,
                                FirstScreenActivity::class.java
                        )
                )
                this@MainActivity.finish()
            }

            override fun onGetStudyProgressSuccess() {
                Log.d("StudyProgress", "Success")

                // Without access, the user is signed out and nothing else is drawn. Otherwise the
                // badge, the button title, the rings and the banner are updated in that order, all
                // on the UI thread.
                this@MainActivity.runOnUiThread {
                    if (!StudyProgress.isHaveAccess) {
                        this@MainActivity.noApplicationAccess()
                        return@runOnUiThread
                    }

                    this@MainActivity.setLiveIsActive(StudyProgress.isLiveActive)

                    this@MainActivity.findViewById<Button>(R.id.buttonStudyNew).text =
                            StudyProgress.buttonTitle
                    this@MainActivity.startAnim()
                    this@MainActivity.initBanner()
                }
            }
        }
    }

    private fun getStoreListListener(): StoreListListener {
        return object : StoreListListener {
            /**
             * Used by goToNsa's CN fallback; the start callback shows the loading dialog without
             * checking whether it is already up.
             */
            override fun onStart() {
                Log.d("XXXStore", "Start")
                this@MainActivity.loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXStore", "Fail")
                this@MainActivity.loadingDialog.dismiss()

                this@MainActivity.runOnUiThread(
                        this@MainActivity.messageToast.getMessageToastRunnable(
                                message,
                                MessageToast.ERROR,
                                MessageToast.SHORT
                        )
                )
            }

            override fun onSuccess(
                    versionName: String,
                    storeList: ArrayList<Store>
            ) {
                Log.d("XXXStore", "Success--" + storeList.size)

                this@MainActivity.runOnUiThread {
                    if (this@MainActivity.loadingDialog.isShowing) {
                        this@MainActivity.loadingDialog.dismiss()
                    }

                    // The update dialog receives the server's version name and store list with
                    // true as its third argument.
                    this@MainActivity.appUpdateDialog.show(versionName, storeList, true)
                }
            }
        }
    }

    private fun checkAppVersionListener(): CheckAppVersionListener {
        return object : CheckAppVersionListener {
            override fun onStart() {}

            override fun onFailure(message: String) {
                if (this@MainActivity.loadingDialog.isShowing) {
                    this@MainActivity.loadingDialog.dismiss()
                }

                this@MainActivity.runOnUiThread(
                        this@MainActivity.messageToast.getMessageToastRunnable(
                                message,
                                MessageToast.ERROR,
                                MessageToast.SHORT
                        )
                )
            }

            /**
             * Compares a fixed app version code of 13 with the server's version. Only a strictly
             * greater server version shows the dialog, marked forced and opened only if it is not
             * already showing, so repeated onResume checks do not stack it. appVersion.store?.zn!!
             * requires both store and zn to be non-null.
             */
            override fun onSuccess(appVersion: AppVersion) {
                val versionCodeApp = 13

                if (versionCodeApp < appVersion.version) {
                    this@MainActivity.runOnUiThread {
                        if (this@MainActivity.loadingDialog.isShowing) {
                            this@MainActivity.loadingDialog.dismiss()
                        }

                        this@MainActivity.appUpdateDialog.isForceUpdate = true
                        if (!this@MainActivity.appUpdateDialog.isShowing) {
                            this@MainActivity.appUpdateDialog.show(
                                    appVersion.versionName,
                                    appVersion.store?.zn!!,
                                    false
                            )
                        }
                    }
                }
            }
        }
    }

    private fun getDeviceTokenListener(): DeviceTokenListener {
        return object : DeviceTokenListener {
            override fun onSetDeviceTokenStart() {}

            /**
             * A failure of either a "create" or a "delete" closes the confirmation dialog and
             * shows an error dialog whose Exit button finishes the activity.
             */
            override fun onSetDeviceTokenFailure(message: String) {
                this@MainActivity.runOnUiThread {
                    if (this@MainActivity.confirmationDialog.isShowing) this@MainActivity.confirmationDialog.dismiss()

                    this@MainActivity.displayMessageError(message)
                }
            }

            override fun onSetDeviceTokenSuccess(type: String) {
                // Only a successful "delete" continues sign-out; a "create" success from
                // initPushNotification does nothing here.
                if (type == "delete") {
                    Log.d(
                            this@MainActivity.localClassName,
                            "logout with device token deleted."
                    )
                    this@MainActivity.logout()
                }
            }
        }
    }

    /**
     * Swaps the loading placeholder for the switcher, then runs a self-reposting step on mHandler.
     * Each step loads the banner at index with Glide, with a fallback drawable on error and the
     * original data cached on disk, and sets it on the switcher when Glide delivers it. An empty
     * list makes the banner card INVISIBLE, which keeps its space.
     */
    private fun startBanner() {
        runOnUiThread {
            findViewById<ImageSwitcher>(R.id.imageSwitcherNew).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.imageLoadings).visibility = View.GONE
        }

        if (BannerList.listBanner.size > 0) {
            runnable = Runnable {
                // With three banners the steps load 0, 1 and 2; then index reaches 3 and wraps to
                // 0.
                if (index >= BannerList.listBanner.size) index = 0

                Glide.with(this)
                        .asDrawable()
                        .load(BannerList.listBanner[index].image_url)
                        .error(R.drawable.welranor_plus_banner)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .fitCenter()
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(
                                    resource: Drawable,
                                    transition: Transition<in Drawable>?
                            ) {
                                findViewById<ImageSwitcher>(R.id.imageSwitcherNew).setImageDrawable(
                                        resource
                                )
                            }
                        })

                // index advances before the Glide result arrives, so it already points past the
                // banner being loaded, as the switcher click expects.
                index++
                if (!this@MainActivity.isFinishing) {
                    mHandler.postDelayed(runnable, 5000)
                }
            }

            // The first step is posted right away, so the first banner loads without the 5000 ms
            // wait.
            if (!this@MainActivity.isFinishing) {
                mHandler.post(runnable)
            }
        } else findViewById<CardView>(R.id.layoutBannerContainer).visibility = View.INVISIBLE
    }

    //region INIT VERSION
    private fun initVersion() {
        findViewById<TextView>(R.id.textViewVersion).text = "2021 © Example Studio\n"
        try {
            val pInfo: PackageInfo =
                    packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val buildVersion = pInfo.versionCode.toString()
            findViewById<TextView>(R.id.textViewVersion).append("Version $version - Build Version $buildVersion")

        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("ErrorVersion", "Package Info Not Found")
        }
    }
    //endregion

    private fun initPusher() {
        // The channel name is the UTF-8 username in Base64, for example "ab" becomes "YWI=";
        // Base64.DEFAULT ends the output with a line break, which trim removes.
        val bytes = this.m_session.username.toByteArray(charset("UTF-8"))
        val baseEncoded = Base64.encodeToString(bytes, Base64.DEFAULT)
        val channelName = baseEncoded.trim()

        Log.d("pusher", channelName)

        // PusherManager keeps one connection and channel for the whole process, so later resumes
        // get the channel subscribed the first time.
        val mPusherManager = PusherManager(channelName)
        val channel = mPusherManager.getChannel()
        // The handler is bound to "my-event-b2i" on every call; when channel is null, nothing is
        // bound.
        channel?.bind(
                "my-event-b2i"
        ) { event -> initPusherEvent(event) }
    }

    /**
     * Parses the event JSON and reads the string fields "type" and "message". A "live" type shows
     * the blinking badge and toasts the message; any other type hides the badge. A payload that is
     * not an object, or that lacks either field, throws, and the catch only prints the trace,
     * leaving the badge unchanged.
     */
    private fun initPusherEvent(event: PusherEvent) {
        Log.d("pusher", event.data)

        try {
            val type = Gson().fromJson(
                    event.data,
                    JsonElement::class.java
            ).asJsonObject["type"].asString

            val message = Gson().fromJson(
                    event.data,
                    JsonElement::class.java
            ).asJsonObject["message"].asString

            // View changes are posted with runOnUiThread, so the badge is touched only on the main
            // thread.
            runOnUiThread {
                when (type) {
                    null -> {
                    }
                    "live" -> {
                        setLiveIsActive(true)

                        if (message != null) {
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        setLiveIsActive(false)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * FCM is used only for GL sessions on devices where Play services report SUCCESS; every other
     * server gets false.
     */
    private fun isUseFcm(): Boolean {
        Log.d(this.localClassName, "server: ${m_session.serverGLorCN}")
        return if (m_session.serverGLorCN == "GL") {
            this.checkGooglePlayServiceAvailable(this)
        } else {
            false
        }
    }

    /**
     * Any result other than SUCCESS returns false. A user-resolvable error is only logged; any
     * other error also finishes the passed activity, here the main screen, while onCreate carries
     * on with the rest of its setup.
     */
    private fun checkGooglePlayServiceAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()

        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Log.d("googlePlayServices", "The device is not supported.")
            } else {
                Log.d("googlePlayServices", "isUserResolvableError not equals resultCode")
                activity.finish()
            }

            return false
        } else {
            return true
        }
    }

    /**
     * Called from the study-progress success when isHaveAccess is false: it shows the no-access
     * message, clears the session and returns to the first screen.
     */
    private fun noApplicationAccess() {
        val message = getString(R.string.no_access)

        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        m_session.logOut()
        startActivity(Intent(this, FirstScreenActivity::class.java))
        finish()
    }

    /**
     * Active live shows the badge with a blinking animation; otherwise the badge is removed with
     * GONE and its animation cleared.
     */
    private fun setLiveIsActive(value: Boolean) {
        if (value) {
            findViewById<ImageView>(R.id.badge_notification).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.badge_notification).startAnimation(
                    AnimationUtils.loadAnimation(
                            this,
                            R.anim.blink
                    )
            )
        } else {
            findViewById<ImageView>(R.id.badge_notification).visibility = View.GONE
            findViewById<ImageView>(R.id.badge_notification).clearAnimation()
        }
    }

    //region DIALOG
    private fun displayMessageError(error: String) {
        // Builds a non-cancelable error dialog whose only button, Exit, finishes the activity; it
        // is not shown once the activity is finishing.
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Error")
        dialogBuilder.setMessage(error)
        dialogBuilder.setPositiveButton(
                "Exit"
        ) { _, _ ->
            finish()
        }
        dialogBuilder.setCancelable(false)

        if (!this.isFinishing) dialogBuilder.show()
    }
    //endregion

    //region EULA - PRIVACY POLICY
    private fun initEula() {
        // Each Pair couples a localized label with a listener that opens the matching URL; the
        // URLs follow the app language read when onCreate runs, not at click time.
        val eula = Pair(
                getString(R.string.eula),
                openEulaAndPrivacyPolicy(
                        GlobalVar.getEulaURL(
                                m_session.appLanguage
                        )
                )
        )
        val privacyPolicy = Pair(
                getString(R.string.privacy_policy),
                openEulaAndPrivacyPolicy(
                        GlobalVar.getPrivacyPolicyURL(
                                m_session.appLanguage
                        )
                )
        )
        val textView = findViewById<TextView>(R.id.textView_eula)
        textView.makeLinks(eula, privacyPolicy)
    }

    /**
     * The listener sets URL_NOW at click time and starts the web view with a "type" extra of
     * "eula" for both links.
     */
    private fun openEulaAndPrivacyPolicy(url: String): View.OnClickListener {
        return View.OnClickListener {
            GlobalVar.URL_NOW = url
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type", "eula")
            startActivity(intent)
        }
    }
    //endregion
}
