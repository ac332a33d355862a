/*
 * Runs one live video session with chat on one of two backends, chosen by the "session_type"
 * extra: OpenTok when it equals "opentok" in any case, Agora otherwise, including when it is
 * missing. onCreate reads the intent and wires the chat list and buttons, then checks camera,
 * audio and phone permissions; initVideo connects only once all three are held, either at start,
 * after the permission dialog, or on return from app settings. In OpenTok mode the Session
 * callbacks put the local camera in studentVideo and the remote camera and screen streams in
 * mainVideo and coachVideo. In Agora mode the engine is created, the local preview set up and the
 * channel joined, while the public methods such as setupRemoteVideo, onRemoteUserOffline and
 * showMessage take the remote events. Chat travels as OpenTok "chat" signals or Base64 JSON over
 * Agora signaling, and a "timer" signal restarts the session countdown.
 */
package com.welranor.myneoapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.listener.WeeklyProgressListener
import com.welranor.myneoapp.message.AGApplication
import com.welranor.myneoapp.message.MessageAdapter
import com.welranor.myneoapp.model.BubbleMessage
import com.welranor.myneoapp.model.Message
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.opentok.OpenTokConfig
import com.welranor.myneoapp.util.Constant
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.util.ZoomLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.GsonBuilder
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

import io.agora.AgoraAPIOnlySignal
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration

import java.nio.charset.StandardCharsets
import java.util.ArrayList

import pub.devrel.easypermissions.EasyPermissions

/**
 * The activity is itself the listener for permissions, the OpenTok session, publisher and
 * subscribers, and touches on the video frames, so "this" is what gets registered with each of
 * them.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class DummyStreaming : AppCompatActivity(), EasyPermissions.PermissionCallbacks, Session.SessionListener, Session.ReconnectionListener, Session.SignalListener,
        PublisherKit.PublisherListener, SubscriberKit.SubscriberListener, View.OnTouchListener{

    // Initialize type of setup
    private var streamType: String? = null

    // Initialize Layout
    private var messageBubbleList: MutableList<BubbleMessage>? = null
    /**
     * Wraps the same list object held in messageBubbleList; showMessage adds to that list and then
     * notifies this adapter, so the two must stay paired.
     */
    private var messageAdapter: MessageAdapter? = null

    // Variable Parameter
    private var timerObj: CountDownTimer? = null
    /**
     * In Agora mode this is the channel name for both the RTC engine and signaling; in OpenTok
     * mode initOpentokSession overwrites it with the configured session id.
     */
    private var sessionId: String? = null
    private var sessionType: String? = null
    private var selfName: String? = null
    private var email: String? = null
    private var sessionScreenSharing: String? = null
    private var token: String? = null
    private var country: String? = null
    /**
     * Remote uid of the coach in Agora mode, parsed from the session_token extra in initVideo; it
     * stays 0 until then, which is why the log in initMandatory always shows 0.
     */
    var coachVideoAgora: Int = 0
    /**
     * Uid bound to svScreenSharing in setupRemoteVideo; onRemoteUserOffline puts it back to 0 when
     * the coach leaves.
     */
    var sharingVideoAgora: Int = 0
    private var action: String? = null
    /**
     * One builder serves every dialog. Each use sets its title, message and buttons again, but a
     * setting an earlier dialog made and a later one does not repeat, such as
     * setCancelable(false), carries over.
     */
    lateinit var alertDialog : AlertDialog.Builder
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var m_session : SessionManager
    lateinit var networkManager: NetworkManager

    // Optional parameter for Opentok
    private var sessionToken: String? = null
    private var apiKey: String? = null
    /**
     * Stays null in Agora mode, so every OpenTok-only path checks isOpentok or mSession before
     * using it.
     */
    private var mSession: Session? = null
    private var mStudentPub: Publisher? = null
    /**
     * At most one coach and one screen-share subscriber are kept: onStreamReceived ignores a
     * second stream of the same kind while one of these is non-null, and clearing them to null is
     * how a dropped stream is recorded.
     */
    private var mCoachSub: Subscriber? = null
    private var mSharingSub: Subscriber? = null

    // Optional parameter for Agora
    var appId: String? = null
    /**
     * Renderer views are created lazily and reused across setupRemoteVideo calls;
     * onRemoteUserOffline nulls both so the next call builds fresh ones.
     */
    var svCoach: SurfaceView? = null
    var svScreenSharing: SurfaceView? = null
    /**
     * Set only when the backend is not OpenTok, so the non-null assertions on it in joinChannel
     * and sendMessage rely on being in Agora mode.
     */
    var agoraApiOnlySignal : AgoraAPIOnlySignal? = null
    private var mRtcEngine: RtcEngine? = null
    /**
     * Created by initAgoraApiSignalingListener and handed to RtcEngine.create; if that listener
     * setup has not run, the engine gets a null handler.
     */
    private var mRtcEventHandler: IRtcEngineEventHandler? = null

    // Touch Event
    private var dragX: Float? = null
    /**
     * Offset from the finger's raw position to the view's position, taken on ACTION_DOWN;
     * ACTION_MOVE adds it back so the view keeps the point where it was grabbed.
     */
    private var dragY: Float? = null
    private var lastAction: Int? = null

    // Coach listener variable
    var unreadMessage: Boolean = false

    companion object {
        private var RC_SETTINGS_SCREEN_PERM: Int = 123
    }

    /**
     * All three must be granted before video starts; every hasPermissions check in this class
     * tests the full set, not single entries.
     */
    private val permission = arrayOf(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE)

    /**
     * initMandatory comes first because initLayout shows loadingDialog and initListener uses
     * networkManager. requestPermissions comes last because it may call initVideo at once, which
     * needs streamType, sessionToken and the Agora handler already in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streaming)
        initMandatory()
        initUI()
        initLayout()
        initListener()
        requestPermissions()
    }

    private fun initUI(){
        Log.d(localClassName, "Init UI")
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.messageList).layoutManager = linearLayoutManager
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
    }

    private fun initMandatory(){
        m_session = SessionManager(this)
        // The three listener properties are getters that build a new callback object on each read,
        // so the objects passed here are the ones this manager keeps.
        networkManager = NetworkManager(this, userProfileListener, studyProgressListener, weeklyProgressListener)
        messageToast = MessageToast(this)
        loadingDialog = LoadingDialog(this)
        alertDialog = AlertDialog.Builder(this)
        // Save Intent Data
        streamType = intent.getStringExtra("session_type")
        sessionId = intent.getStringExtra("session_id")
        apiKey = intent.getStringExtra("api_key")
        token = intent.getStringExtra("sso_token")
        country = intent.getStringExtra("sso_country")
        email = intent.getStringExtra("email")
        // In Agora mode this must be a decimal integer: initVideo parses it as the coach uid, so
        // "1234" gives coachVideoAgora 1234, while a missing extra or non-numeric text throws.
        sessionToken = intent.getStringExtra("session_token")
        sessionType = intent.getStringExtra("session_type")
        action = intent.getStringExtra("action")
        sessionScreenSharing = intent.getStringExtra("screensharing_id")
        // Must run after streamType is read and before initVideo. initAgoraApiSignalingListener
        // creates mRtcEventHandler, and loginAgoraSignaling passes that handler to RtcEngine.create.
        if(!isOpentok()) agoraApiOnlySignal = AGApplication.getMInstance(this).getmAgoraAPI()
        if(!isOpentok()) initAgoraApiSignalingListener(agoraApiOnlySignal!!)
        // Agora AppId
        appId = getString(R.string.agora_app_id)
        // SelfName
        selfName = UserProfile.name
        messageBubbleList = ArrayList()
        messageAdapter = MessageAdapter(this, messageBubbleList!!)
        findViewById<RecyclerView>(R.id.messageList).adapter = messageAdapter
        Log.d(localClassName, "Streaming: Initialize Mandatory\nStreaming Type: $streamType\nSession Id (ChannelName): $sessionId\nCountry: $country\nSession Token: $sessionToken\nSession Type: $sessionType\nAgora Screen Sharing Uid: $sessionScreenSharing\nCoach Uid: $coachVideoAgora\nAgora AppId: $appId")
    }

    private fun initLayout() {
        // Stays up until OpenTok's onConnected or the first received stream dismisses it.
        if(!loadingDialog.isShowing && !this.isFinishing) loadingDialog.show()
        findViewById<TextView>(R.id.tvTimers).text = resources.getString(R.string.timer)
        // Locked closed so the chat drawer opens only through btnChat, which unlocks it, and
        // btnHide locks it again.
        findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        visibilityView(findViewById<TextView>(R.id.quickTips), true)
        visibilityView(findViewById<FrameLayout>(R.id.coachVideo), false)
    }

    private fun initListener(){
        findViewById<ImageView>(R.id.btnEnd).setOnClickListener {
            exitDialog()
        }
        // In OpenTok mode the small video views are detached while chat is open, and
        // studentVideo's alpha of 0 marks that state for the drawer-close listener and btnHide.
        findViewById<ImageView>(R.id.btnChat).setOnClickListener {
            if(unreadMessage) {
                unreadMessage = false
                findViewById<ImageView>(R.id.messageNotification).visibility = View.GONE
            }
            if(isOpentok()) {
                if (mSession != null) {
                    findViewById<FrameLayout>(R.id.studentVideo).removeView(mStudentPub?.view)
                    findViewById<FrameLayout>(R.id.studentVideo).alpha = 0f
                    if (findViewById<FrameLayout>(R.id.coachVideo).visibility == View.VISIBLE) {
                        findViewById<FrameLayout>(R.id.coachVideo).removeView(mCoachSub?.view)
                        findViewById<FrameLayout>(R.id.coachVideo).alpha = 0f
                    }
                }
            }
            findViewById<DrawerLayout>(R.id.liveChatDrawer).openDrawer(findViewById<NavigationView>(R.id.liveChatNavigation))
            findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
        // A swipe closes chat without btnHide, which is run here if the video views are still detached.
        findViewById<DrawerLayout>(R.id.liveChatDrawer).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                // Only btnChat in OpenTok mode with a session sets this alpha to 0, so in Agora
                // mode a swipe-close skips btnHide and leaves the drawer unlocked.
                if (findViewById<FrameLayout>(R.id.studentVideo).alpha == 0f) findViewById<TextView>(R.id.btnHide).performClick()
            }
        })
        findViewById<TextView>(R.id.btnSend).setOnClickListener {
            sendMessage()
        }
        // The alpha goes to 0.5 before closeDrawer, so when onDrawerClosed fires for this close it
        // no longer sees 0 and does not click btnHide a second time.
        findViewById<TextView>(R.id.btnHide).setOnClickListener {
            hideSoftKeyboard(this@DummyStreaming)
            if(isOpentok()) {
                // Before onConnected there is no publisher, so nothing is attached and only the
                // alpha changes.
                mStudentPub?.let { findViewById<FrameLayout>(R.id.studentVideo).addView(it.view) }
                findViewById<FrameLayout>(R.id.studentVideo).alpha = 0.5f
                if (findViewById<FrameLayout>(R.id.coachVideo).visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.coachVideo).addView(mCoachSub!!.view)
                    findViewById<FrameLayout>(R.id.coachVideo).alpha = 0.5f
                }
            }
            findViewById<DrawerLayout>(R.id.liveChatDrawer).closeDrawer(findViewById<NavigationView>(R.id.liveChatNavigation))
            findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        // Each switch to on fetches both progress reports again; results come back through the
        // callback objects given to networkManager.
        findViewById<SwitchCompat>(R.id.btnSwitch).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                networkManager.getStudyProgress()
                networkManager.getWeeklyProgress()
                findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.INVISIBLE
            }
        }
    }

    override fun onPause() {
        Log.d(localClassName, "onPause")
        // An open chat is closed as btnHide closes it, so the video views are attached again.
        if (findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
            findViewById<TextView>(R.id.btnHide).performClick()
        }
        // Lets the OpenTok session pause its video while the activity is in the background;
        // onResume resumes it.
        if(isOpentok() && mSession != null) mSession!!.onPause()
        super.onPause()
    }

    override fun onResume() {
        Log.d(localClassName, "onResume")
        super.onResume()
        if(!isOpentok()) {
            Log.d(localClassName, "Agora: onResume")
            runOnUiThread {
                if (loadingDialog.isShowing && this.isFinishing) loadingDialog.dismiss()
            }
        } else if(mSession != null){
            mSession!!.onResume()
            // With permissions already granted, initVideo ran synchronously in onCreate, so the
            // first onResume finds mSession set and the publisher frame becomes draggable here.
            findViewById<FrameLayout>(R.id.studentVideo).setOnTouchListener(this@DummyStreaming)
        }
    }

    /**
     * Teardown per backend. The timer is cancelled so it stops ticking after the views are gone.
     * In Agora mode the engine is muted, stopped and removed from the channel before
     * RtcEngine.destroy, since the engine cannot be used after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadingDialog.isShowing) loadingDialog.dismiss()
        timerObj?.cancel()
        if (isOpentok()) mSession?.disconnect()
        if(!isOpentok()) {
            if (agoraApiOnlySignal != null) agoraApiOnlySignal?.channelLeave(sessionId)
            if (mRtcEngine != null) {
                mRtcEngine!!.muteRemoteVideoStream(coachVideoAgora, true)
                mRtcEngine!!.disableVideo()
                mRtcEngine!!.disableAudio()
                mRtcEngine!!.leaveChannel()
                RtcEngine.destroy()
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open chat, and otherwise leaves the session at once through
        // exitDialog with no confirmation step.
        if (findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
            findViewById<TextView>(R.id.btnHide).performClick()
        } else exitDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The same request code serves both the runtime permission request and the app-settings
        // screen. Settings returns no result, so coming back with both permissions granted retries
        // video; otherwise the screen closes.
        if (requestCode == RC_SETTINGS_SCREEN_PERM) {
            if (EasyPermissions.hasPermissions(this, *permission)) {
                initVideo()
            } else finish()
        }
    }

    /**
     * When permissions are missing, the answer arrives through onRequestPermissionsResult, which
     * EasyPermissions turns into onPermissionsGranted or onPermissionsDenied.
     */
    private fun requestPermissions() {
        if (EasyPermissions.hasPermissions(this, *permission)) {
            Log.d(localClassName, "initVideo")
            initVideo()
        }
        else EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app), RC_SETTINGS_SCREEN_PERM, *permission)
    }

    /**
     * Called again by the Retry buttons and on return from settings. In OpenTok mode each call
     * builds a new Session; in Agora mode it parses the coach uid again and runs the whole engine
     * setup again.
     */
    private fun initVideo() {
        if (isOpentok()){
            Log.d(localClassName, "apiKey null")
            // Connects with the OpenTokConfig values, not the api_key, session_id and sso_token
            // extras; initOpentokSession then copies these values into the apiKey, sessionId and
            // token fields.
            initOpentokSession(OpenTokConfig.API_KEY_TEST, OpenTokConfig.SESSION_ID_TEST, OpenTokConfig.TOKEN_TEST)
        } else {
            coachVideoAgora = Integer.parseInt(sessionToken!!)
            initAgoraEngine()
        }
    }

    // Opentok Connection
    private fun initOpentokSession(apiKey: String, sessionId: String, token: String) {
        // connect returns at once; the result arrives later as onConnected or as an onError that
        // opens the retry dialog.
        Log.d(localClassName, "apiKey = $apiKey, \nsessionId = $sessionId")
        this@DummyStreaming.apiKey = apiKey
        this@DummyStreaming.sessionId = sessionId
        this@DummyStreaming.token = token
        this@DummyStreaming.mSession = Session.Builder(this@DummyStreaming, apiKey, sessionId).build()
        mSession!!.setSessionListener(this@DummyStreaming)
        mSession!!.setSignalListener(this@DummyStreaming)
        mSession!!.setReconnectionListener(this@DummyStreaming)
        mSession!!.connect(token)
    }

    // Agora Connection
    private fun initAgoraEngine() {
        // Order matters: loginAgoraSignaling creates mRtcEngine, and the next three steps each
        // assert it is non-null.
        loginAgoraSignaling()
        setupVideoProfile()
        setupLocalVideo()
        joinChannel()
    }

    /**
     * Signaling login and engine creation run together; a failure to create the engine becomes a
     * RuntimeException carrying the stack trace, which ends the activity.
     */
    private fun loginAgoraSignaling() {
        Log.d("Agapp", "Agora: Login to API signaling...")
        AGApplication.getMInstance().getmAgoraAPI()!!.login2(appId, sessionId, "_no_need_token", 0, null, 5, 1)
        try {
            mRtcEngine = RtcEngine.create(this, appId, mRtcEventHandler)
        } catch (e: Exception) {
            Log.e(localClassName, Log.getStackTraceString(e))
            throw RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e))
        }
    }

    /**
     * Video is enabled before the encoder is set to 640x360 at 15 fps with standard bitrate, fixed
     * to portrait.
     */
    private fun setupVideoProfile() {
        Log.d(localClassName, "Agora: setupVideoProfile")
        mRtcEngine!!.enableVideo()
        mRtcEngine!!.setVideoEncoderConfiguration(
                VideoEncoderConfiguration(
                        VideoEncoderConfiguration.VD_640x360,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        VideoEncoderConfiguration.STANDARD_BITRATE,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                )
        )
    }

    /**
     * The preview surface is set as a media overlay so it draws above the remote surface in
     * mainVideo. Chat input is enabled here in Agora mode, while OpenTok enables it in
     * onConnected.
     */
    private fun setupLocalVideo() {
        Log.d(localClassName, "Agora: setupLocalVideo")
        val surface = RtcEngine.CreateRendererView(this)
        surface?.let {
            it.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.studentVideo).addView(it)
            findViewById<FrameLayout>(R.id.studentVideo).setOnTouchListener(this)
            findViewById<FrameLayout>(R.id.coachVideo).setOnTouchListener(this)
        }
        findViewById<EditText>(R.id.etTypeMessage).isEnabled = true
        mRtcEngine!!.setupLocalVideo(VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, 0))
    }

    /**
     * Joins the RTC channel and the signaling channel under the same sessionId, so video and chat
     * share one name.
     */
    private fun joinChannel() {
        Log.d(localClassName, "Agora: joinChannel")
        mRtcEngine!!.joinChannel(null, sessionId, "Extra Optional Data", 0)
        AGApplication.getMInstance().getmAgoraAPI()!!.channelJoin(sessionId)
        agoraApiOnlySignal!!.channelJoin(sessionId)
    }

    /**
     * The layout is chosen from the two arguments, but the canvases bind the coachVideoAgora and
     * sharingVideoAgora fields. Example: (1234, 0) gives coach-only mode, with the coach full size
     * in mainVideo and zoom off; (1234, 5678) puts the screen share in a zoomable mainVideo and
     * the coach in the coachVideo overlay.
     */
    fun setupRemoteVideo(uidCoach: Int, uidSharing: Int) {
        Log.d(localClassName, "uidCoach: $uidCoach, uidSharing: $uidSharing, sharingVideoAgora: $sharingVideoAgora, coachVideoAgora: $coachVideoAgora")
        when {
            uidCoach == 0 || uidSharing == 0 -> {
                Log.d(localClassName, "Agora: Coach Only Mode")
                when {
                    svCoach == null -> {
                        svCoach = RtcEngine.CreateRendererView(this@DummyStreaming)
                    }
                }
                // mainVideo is cleared first so it holds a single renderer, since a view can
                // belong to only one parent.
                findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.mainVideo).addView(svCoach)
                findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
                visibilityView(findViewById<FrameLayout>(R.id.coachVideo), false)
                mRtcEngine!!.setupRemoteVideo(VideoCanvas(svCoach, VideoCanvas.RENDER_MODE_FIT, coachVideoAgora))
            }
            else -> {
                Log.d(localClassName, "Agora: Screen Sharing Mode")
                findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
                when {
                    svCoach == null -> {
                        svCoach =  RtcEngine.CreateRendererView(this@DummyStreaming)
                    }
                }
                when {
                    svScreenSharing == null -> {
                        svScreenSharing = RtcEngine.CreateRendererView(this@DummyStreaming)
                    }
                }
                visibilityView(findViewById<FrameLayout>(R.id.coachVideo), true)
                // The coach surface is a media overlay so it draws above the screen-share surface
                // behind it.
                svCoach!!.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.coachVideo).addView(svCoach)
                findViewById<FrameLayout>(R.id.mainVideo).addView(svScreenSharing)
                findViewById<ZoomLayout>(R.id.fZoom).setScalable(true)
                mRtcEngine!!.setupRemoteVideo(VideoCanvas(svCoach, VideoCanvas.RENDER_MODE_FIT, coachVideoAgora))
                mRtcEngine!!.setupRemoteVideo(VideoCanvas(svScreenSharing, VideoCanvas.RENDER_MODE_FIT, sharingVideoAgora))
            }
        }
        // Once remote video is shown the tips are hidden and the study panel is closed, with the
        // switch reset to off.
        visibilityView(findViewById<TextView>(R.id.quickTips), false)
        findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
        visibilityView(findViewById<FrameLayout>(R.id.layoutStudyRecords), false)
    }

    /**
     * Only the coach's uid clears the renderers and resets the sharing uid, and only if a coach
     * view exists. For any uid the switch, study panel and tips go back to their waiting state.
     */
    fun onRemoteUserOffline(uidCoach: Int) {
        Log.d(localClassName, "Agora: userOffline is not identical")
        if (uidCoach == coachVideoAgora && svCoach != null) {
            findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
            findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
            visibilityView(findViewById<FrameLayout>(R.id.coachVideo), false)
            findViewById<FrameLayout>(R.id.mainVideo).addView(svCoach)
            findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
            svScreenSharing = null
            svCoach = null
            sharingVideoAgora = 0
        }
        findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
        visibilityView(findViewById<FrameLayout>(R.id.layoutStudyRecords), false)
        visibilityView(findViewById<TextView>(R.id.quickTips), true)
    }

    private fun onRemoteUserVideoMuted(uid: Int, muted: Boolean) {
        val surfaceView = findViewById<FrameLayout>(R.id.mainVideo).getChildAt(0) as SurfaceView
        val tag = surfaceView.tag
        if (tag != null && tag as Int == uid) surfaceView.visibility = if (muted) View.GONE else View.VISIBLE
    }

    /**
     * The dialog cannot be cancelled, so the user must pick Retry, which runs initVideo again, or
     * Exit.
     */
    fun onUserConnectionLost() {
        alertDialog.setIcon(R.drawable.ico_error)
                .setTitle("Network Failed")
                .setMessage("Session has lost, please check the internet connection.")
                .setCancelable(false)
                .setPositiveButton("Retry") { dialog, _ ->
                    dialog.dismiss()
                    initVideo()
                }.setNegativeButton("Exit") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }.create().show()
    }

    /**
     * INVISIBLE rather than GONE, so hidden views keep their space in the layout.
     */
    fun visibilityView(view : View, isShow : Boolean){ view.visibility = if(isShow) View.VISIBLE else View.INVISIBLE }

    /**
     * Kotlin's nullable equals with ignoreCase is true only for a match, so a null streamType
     * counts as Agora.
     */
    private fun isOpentok(): Boolean { return streamType.equals("opentok", true) }

    /**
     * Any running countdown is cancelled first, so only one timer is active. Seconds become
     * milliseconds with one-second ticks: a "timer" signal of "90" runs 90000 ms.
     */
    fun countdownSession(totalSeconds: Long) {
        if (timerObj != null) {
            timerObj!!.cancel()
            timerObj = null
        }
        timerObj = CountdownSessionTimer(this, totalSeconds * 1000, 1000).start()
    }

    /**
     * OpenTok sends a "chat" signal to the whole session, and the sender's own copy returns
     * through onSignalReceived to be shown. On Agora the message is wrapped as JSON, then UTF-8
     * bytes, then Base64 with default line wrapping. The input is cleared even when it was empty.
     */
    private fun sendMessage() {
        val message = findViewById<EditText>(R.id.etTypeMessage).text.toString()
        if(message.isNotEmpty()){
            if(isOpentok()) mSession!!.sendSignal("chat", message)
            else {
                val gson = GsonBuilder().setLenient().create()
                val account = Message.DataMessage(selfName!!, message, false)
                val content = Message("chat", account)
                val msg: String = gson.toJson(content)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val bytesSend = msg.toByteArray(StandardCharsets.UTF_8)
                    val base64Msg = Base64.encodeToString(bytesSend, Base64.DEFAULT)
                    agoraApiOnlySignal!!.messageChannelSend(sessionId, base64Msg, "")
                    Log.d(localClassName, "send message: $base64Msg")
                }
            }
        }
        findViewById<EditText>(R.id.etTypeMessage).setText("")
    }

    /**
     * Appends a bubble, notifies the adapter of the insert at the new last index and scrolls
     * there. With 3 bubbles the new one is index 3. It touches views, so callers must be on the
     * main thread.
     */
    fun showMessage(account: String, message: String, isCoach: Boolean) {
        messageBubbleList!!.add(BubbleMessage(account, message, isCoach))
        messageAdapter!!.notifyItemInserted(messageBubbleList!!.size - 1)
        findViewById<RecyclerView>(R.id.messageList).scrollToPosition(messageBubbleList!!.size - 1)
        Constant.addMessageBubble(account,message)
    }

    /**
     * Hides the keyboard only while the input method is active and some view has focus, using that
     * view's window token.
     */
    private fun hideSoftKeyboard(activity: Activity) {
        val inputMethod : InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(inputMethod.isActive && activity.currentFocus != null) inputMethod.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    private fun showConfigError(alertTitle: String, errorMessage: String) {
        Log.e(localClassName, "Error $alertTitle: $errorMessage")
        alertDialog.setIcon(R.drawable.ico_warning)
                .setTitle(alertTitle)
                .setMessage(errorMessage)
                .setPositiveButton("Ok") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .create().show()
    }

    private fun showOpenTokError(opentokError: OpentokError){
        errorConnectionDialog(opentokError.message)
    }

    /**
     * Drops the subscriber and publisher references and their views before asking. Retry
     * disconnects the old session and runs initVideo for a new one; Exit finishes.
     */
    private fun errorConnectionDialog(errorMessage : String){
        Log.d(localClassName, "Error Connection Dialog")
        when {
            mCoachSub != null -> { mCoachSub = null; findViewById<FrameLayout>(R.id.mainVideo).removeAllViews() }
            else -> findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
        }
        when {
            mStudentPub != null -> { mStudentPub = null; findViewById<FrameLayout>(R.id.studentVideo).removeAllViews() }
            else -> findViewById<FrameLayout>(R.id.studentVideo).removeAllViews()
        }
        alertDialog.setCancelable(false).setIcon(R.drawable.ico_error)
                .setTitle("Failed to connect")
                .setMessage(errorMessage)
                .setPositiveButton("Retry") { dialog, _ ->
                    dialog.dismiss()
                    mSession?.disconnect()
                    initVideo()
                }.setNegativeButton("Exit") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }.create().show()
    }

    /**
     * true shows the loading dialog while OpenTok reconnects; false dismisses it and confirms the
     * reconnection.
     */
    fun showReconnectionDialog(isShow: Boolean) {
        when {
            isShow -> loadingDialog.show()
            else  -> {
                loadingDialog.dismiss()
                alertDialog.setIcon(R.drawable.ico_success)
                        .setTitle("Network Succeeded")
                        .setMessage("Session has been reconnected.")
                        .setPositiveButton("OK", DummyStreamingReconnectedOkListener)
                        .setNegativeButton("", DummyStreamingReconnectedBlankButtonListener)
                        .create()
                        .show()
            }
        }
    }

    /**
     * In Agora mode the coach's views are cleared first, as if the coach had gone offline, so the
     * ended session shows the waiting layout behind the dialog.
     */
    fun sessionExpired(){
        if(!isOpentok()) onRemoteUserOffline(coachVideoAgora)
        alertDialog.setIcon(R.drawable.ico_error)
                .setTitle("Information")
                .setMessage("The live session has ended")
                .setCancelable(false)
                .setPositiveButton("Exit") { dialog, _ ->
                    // In Agora mode onDestroy leaves the channel and then destroys the engine.
                    if(isOpentok()) mSession!!.disconnect()
                    dialog.dismiss()
                    finish()
                }.setNegativeButton("", DummyStreamingSessionEndedBlankButtonListener)
                .create()
                .show()
    }

    /**
     * Shows loading, disconnects the OpenTok session if in that mode, and finishes; Agora teardown
     * is left to onDestroy.
     */
    private fun exitDialog() {
        loadingDialog.show()
        if(isOpentok()) mSession!!.disconnect()
        finish()
    }

    /**
     * Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The granted callback can come with only part of the set granted, so all three are checked
     * again; a partial grant starts nothing, and the denied callback then handles the rest.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.hasPermissions(this, *permission)) initVideo()
    }

    /**
     * A permanent denial offers the app settings screen under the shared request code, with
     * onActivityResult checking again on return; any other denial closes the activity at once.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            alertDialog.setTitle(getString(R.string.title_settings_dialog))
                    .setMessage(getString(R.string.rationale_ask_again))
                    .setPositiveButton(getString(R.string.setting)) { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this@DummyStreaming.packageName))
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        this@DummyStreaming.startActivityForResult(intent, RC_SETTINGS_SCREEN_PERM)
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> this@DummyStreaming.finish() }
                    .create()
                    .show()
        } else finish()
    }

    //================================================ Opentok Connection =================================================================

    override fun onConnected(session: Session) {
        // Connected to OpenTok: loading is dismissed, chat enabled, and the local camera published
        // into studentVideo. The GL surface is put on top so it stays visible above the subscriber
        // surfaces.
        loadingDialog.dismiss()
        findViewById<EditText>(R.id.etTypeMessage).isEnabled = true
        mStudentPub = Publisher.Builder(this@DummyStreaming).build()
        mStudentPub!!.setPublisherListener(this@DummyStreaming)
        mStudentPub!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
        findViewById<FrameLayout>(R.id.studentVideo).addView(mStudentPub!!.view)
        if (mStudentPub!!.view is GLSurfaceView) (mStudentPub!!.view as GLSurfaceView).setZOrderOnTop(true)
        mSession!!.publish(mStudentPub)
    }

    override fun onDisconnected(session: Session) {}

    /**
     * Screen streams and camera streams are handled apart. Example: the coach camera arrives first
     * and fills mainVideo; a screen stream then takes mainVideo, and the coach view moves to the
     * draggable coachVideo overlay.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        Log.d(localClassName, "onStreamReceived. Session: $session, Stream: $stream")
        if(loadingDialog.isShowing) loadingDialog.dismiss()
        if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeScreen){
            if (mSharingSub == null) {
                mSharingSub = Subscriber.Builder(this, stream).build()
                mSharingSub!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
                mSharingSub!!.setSubscriberListener(this)
                mSession!!.subscribe(mSharingSub)
                findViewById<FrameLayout>(R.id.mainVideo).addView(mSharingSub!!.view)
            }
            if(mCoachSub != null) {
                // The coach view is removed from mainVideo before it is added to coachVideo, since
                // a view can have only one parent.
                findViewById<FrameLayout>(R.id.mainVideo).removeView(mCoachSub?.view)
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.coachVideo).addView(mCoachSub?.view)
                findViewById<FrameLayout>(R.id.coachVideo).setOnTouchListener(this)
            }
        } else {
            if (mCoachSub == null) {
                // The study-progress switch appears only once a coach camera stream arrives, and
                // starts off.
                visibilityView(findViewById<SwitchCompat>(R.id.btnSwitch), true)
                findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
                mCoachSub = Subscriber.Builder(this@DummyStreaming, stream).build()
                mCoachSub!!.renderer.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
                mCoachSub!!.setSubscriberListener(this@DummyStreaming)
                mSession!!.subscribe(mCoachSub)
                findViewById<FrameLayout>(R.id.mainVideo).addView(mCoachSub!!.view)
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.GONE
            }
        }
        visibilityView(findViewById<TextView>(R.id.quickTips), false)
    }

    /**
     * When the screen share drops, the coach view moves back from the overlay to mainVideo. When a
     * camera stream drops, both subscribers are cleared along with their views, and the study
     * panel closes.
     */
    override fun onStreamDropped(session: Session, stream: Stream) {
        if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeScreen) {
            if (mSharingSub != null) { mSharingSub = null; findViewById<FrameLayout>(R.id.mainVideo).removeAllViews() }
            if (mCoachSub != null) { findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.GONE
                findViewById<FrameLayout>(R.id.mainVideo).addView(mCoachSub?.view)
            }
        } else {
            if (mSharingSub != null) { mSharingSub = null; findViewById<FrameLayout>(R.id.mainVideo).removeAllViews() }
            if (mCoachSub != null) { mCoachSub = null; findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.INVISIBLE
            }
            findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
            findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.INVISIBLE
        }
        visibilityView(findViewById<TextView>(R.id.quickTips), true)
    }

    /**
     * Session, publisher and subscriber errors all lead to the same retry dialog, which drops the
     * current video views.
     */
    override fun onError(session: Session, opentokError: OpentokError) {
        Log.d(localClassName, "Session: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        Log.d(localClassName, "PublisherKit: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
        Log.d(localClassName, "SubscriberKit: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    /**
     * Pairs with onReconnecting: loading shows while OpenTok reconnects and is replaced by a
     * confirmation once it succeeds.
     */
    override fun onReconnected(session: Session) {
        showReconnectionDialog(false)
    }

    override fun onReconnecting(session: Session) { showReconnectionDialog(true) }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {}

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {}

    override fun onConnected(subscriberKit: SubscriberKit) {}

    override fun onDisconnected(subscriberKit: SubscriberKit) {}

    /**
     * unreadMessage is set for every signal, whatever its type. A message counts as the coach's
     * when its connection differs from this session's own, and an echo of the user's own message
     * is labelled with selfName.
     */
    override fun onSignalReceived(session: Session, type: String, data: String, connection: Connection) {
        unreadMessage = true
        val fromOther: Boolean = connection != mSession!!.connection
        if (type == "chat") {
            // The other party's name comes from the coach subscriber's stream, and is empty while
            // there is no coach subscriber.
            if (fromOther) showMessage(mCoachSub?.stream?.name.orEmpty(), data, fromOther) else showMessage(selfName!!, data, fromOther)
            // The badge appears only while the chat drawer is not showing; btnChat clears it.
            if(unreadMessage && !findViewById<NavigationView>(R.id.liveChatNavigation).isShown) visibilityView(findViewById<ImageView>(R.id.messageNotification), true)
        }
        // The data must be a whole number of seconds; anything else throws while parsing.
        if(type == "timer")  countdownSession(data.toLong())
    }

    //============================================================================================================================================================

    //================================================================== Agora Connection Callback =========================================================================================//

    fun initAgoraApiSignalingListener(agoraAPIOnlySignal: AgoraAPIOnlySignal){
        // The signaling callback and the RTC handler are both built around this activity; the
        // handler is only stored here and reaches the engine in loginAgoraSignaling.
        agoraAPIOnlySignal.callbackSet(AgoraSignalingCallback(this))
        mRtcEventHandler = DummyStreamingAgoraListener(this)
    }

    //========================================================================================================================================================================================//

    //================================================================== Network Manager =============================================================================================//

    private val userProfileListener : UserProfileListener get() = UserProfileCallback(this@DummyStreaming)

    /**
     * Like the other two, this getter builds a new callback on every read rather than caching one.
     */
    private val studyProgressListener : StudyProgressListener get() = StudyProgressCallback(this@DummyStreaming)

    private val weeklyProgressListener: WeeklyProgressListener get() = WeeklyProgressCallback(this@DummyStreaming)

    //=====================================================================================================================================================================================//

    //================================================================== Touch Event ===================================================================================================//

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Drags a video frame inside containerVideo, and always returns true so the frame consumes
        // every touch.
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragX = view.x - motionEvent.rawX
                dragY = view.y - motionEvent.rawY
                lastAction = MotionEvent.ACTION_DOWN
            }
            MotionEvent.ACTION_MOVE -> {
                val maxX = findViewById<RelativeLayout>(R.id.containerVideo).width.toFloat()
                val maxChildX = findViewById<FrameLayout>(R.id.bottomView).width.toFloat()
                val maxY = findViewById<RelativeLayout>(R.id.containerVideo).height.toFloat()
                val maxChildY = findViewById<FrameLayout>(R.id.bottomView).height.toFloat()
                Log.d(localClassName, "minXChild: $maxChildX, minYChild: $maxChildY")
                var posX = motionEvent.rawX + dragX!!
                var posY = motionEvent.rawY + dragY!!
                // The limits use bottomView's size, not the dragged view's. Example: a
                // 1080-pixel-wide container and a 300-pixel-wide bottomView keep x between 0 and
                // 780.
                posX = Math.min(Math.max(posX, 0f), maxX - maxChildX)
                posY = Math.min(Math.max(posY, 0f), maxY - maxChildY)
                view.x = posX
                view.y = posY
                lastAction = MotionEvent.ACTION_MOVE
            }
            MotionEvent.ACTION_UP -> if (lastAction!! == MotionEvent.ACTION_DOWN) {
            }
        }
        return true
    }

    //=====================================================================================================================================================================================//

}
