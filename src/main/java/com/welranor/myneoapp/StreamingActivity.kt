/*
 * Runs a live coaching video session on one of two backends, chosen by the "session_type" extra:
 * OpenTok when it equals "opentok", and Agora RTC with RTM messaging for any other value. onCreate
 * reads the intent extras, builds the helper objects, lays out the views and asks for camera and
 * microphone permission; once both are granted, initVideo either connects an OpenTok session or
 * builds the Agora engine and messaging client and joins the channel named by the session id. SDK
 * callbacks then place the coach, screen-share and own camera views into the mainVideo, coachVideo
 * and studentVideo frames. They also feed chat and "timer" messages into the chat list and
 * countdown, and send attendance, after which the OpenTok publisher is published. Subscriber,
 * publisher, uid, surface and timer fields are shared across these callbacks. Every exit path
 * opens the live web view and finishes, and onDestroy tears the backend down.
 */
package com.welranor.myneoapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_OPEN
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bugsnag.android.Bugsnag
import com.welranor.myneoapp.listener.AttendanceListener
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.listener.WeeklyProgressListener
import com.welranor.myneoapp.message.MessageAdapter
import com.welranor.myneoapp.model.BubbleMessage
import com.welranor.myneoapp.model.Message
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.model.WeeklyProgress
import com.welranor.myneoapp.opentok.OpenTokConfig
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.Constant
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LiveLog
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.util.ZoomLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmFileMessage
import io.agora.rtm.RtmImageMessage
import io.agora.rtm.RtmMessage

import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import pub.devrel.easypermissions.EasyPermissions

/**
 * One object receives every OpenTok session, reconnection, connection, signal, publisher,
 * subscriber and video callback, the EasyPermissions results and the drag touches on the small
 * video frames, so all of them read and write the same fields below.
 */
class StreamingActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks,
    Session.SessionListener, Session.ReconnectionListener, PublisherKit.PublisherListener,
    Session.ConnectionListener, Session.SignalListener, SubscriberKit.SubscriberListener,
    SubscriberKit.VideoListener,
    View.OnTouchListener {

    /**
     * These lateinit helpers are all assigned in initMandatory, which onCreate runs first; any
     * method that uses them before that point throws UninitializedPropertyAccessException.
     */
    lateinit var messageToast: MessageToast
    lateinit var loadingDialog: LoadingDialog
    lateinit var m_session: SessionManager
    lateinit var networkManager: NetworkManager
    /**
     * A single builder is reused by every dialog in this class. Each use sets its own title,
     * message and buttons on the same builder, so a setting that a later dialog does not
     * overwrite, such as the icon or setCancelable(false), is carried over from the dialog built
     * before it.
     */
    lateinit var alertDialog: AlertDialog.Builder

    /**
     * Holds the "session_type" extra, the same value as sessionType; isOpentok compares this one
     * to pick the backend.
     */
    private var streamType: String? = null
    private var sessionId: String? = null
    private var coachName: String? = null
    private var studentName: String? = null
    private var selfName: String? = null
    /**
     * Not a key: it is a one-based index, as a string, into OpenTokConfig.API_KEY ("1" selects
     * element 0). It stays null when the extra is absent, and initVideo then uses the first key.
     */
    private var apiKey: String? = null
    /**
     * Starts as the "sso_token" extra, and initOpentokSession overwrites it with the session token
     * used to connect.
     */
    private var token: String? = null
    private var country: String? = null
    private var email: String? = null
    /**
     * In OpenTok mode this is the token passed to Session.connect; in Agora mode initVideo parses
     * it as the coach's integer uid.
     */
    private var sessionToken: String? = null
    private var sessionType: String? = null
    private var action: String? = null
    /**
     * Session length in seconds from the "totalsecond" extra, or null when the extra is absent, in
     * which case no countdown starts until a "timer" message arrives.
     */
    private var timer: Long? = null
    /**
     * At most one countdown is kept here; countdownSession cancels it before starting another, and
     * onDestroy cancels it so it cannot finish after the screen is gone.
     */
    private var timerObj: CountDownTimer? = null

    /**
     * OpenTok objects, all null until their events arrive: mSharingSub is the screen-share
     * subscriber, mCoachSub the coach camera subscriber and mStudentPub this device's camera
     * publisher. The layout code moves their views between the frames.
     */
    private var mSession: Session? = null
    private var mSharingSub : Subscriber? = null
    private var mCoachSub: Subscriber? = null
    private var mStudentPub: Publisher? = null

    private var messageAdapter: MessageAdapter? = null
    /**
     * MessageAdapter is built in initMandatory from this same list instance, so showMessage only
     * has to add to the list and notify the insertion.
     */
    private var messageBubbleList = mutableListOf<BubbleMessage>()
    /**
     * Set on every incoming chat or timer message and cleared when btnChat opens the drawer;
     * together with the drawer state it decides whether the unread badge shows.
     */
    private var unreadMessage: Boolean = false
    /**
     * Cleared by exitDialog and sessionExpired, so that Agora's user-offline toasts are not shown
     * for a disconnect this student started by leaving.
     */
    private var isShowDisconnectMessage = true

    /**
     * Both permissions must be held before initVideo runs; every check below passes this whole
     * array.
     */
    private val permission = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Keeps only the most recently shown snack bar, which is the one showSnackBar(false, ...)
     * dismisses.
     */
    private var snackBar: Snackbar? = null

    /**
     * Agora video delay samples, collected four at a time by onRemoteVideoTransportStats and
     * cleared after each check.
     */
    private var delayTimeOut = ArrayList<Int>()

    // AGORA
    private lateinit var mRtcEngine: RtcEngine
    /**
     * RtcEngine.create takes this handler, so initAgoraListener must assign it before setupAgora
     * runs.
     */
    private lateinit var mRtcEventHandler: IRtcEngineEventHandler
    private var appId: String? = null
    /**
     * Created in setupAgora and joinChannel. onDestroy tests agoraRtmChannel.isInitialized before
     * touching any of these, because they stay unset when the screen closes before permissions
     * were granted.
     */
    private lateinit var agoraRtmClient: RtmClient
    private lateinit var channelListener: RtmChannelListener
    private lateinit var agoraRtmChannel: RtmChannel
    /**
     * The coach's Agora uid, parsed from sessionToken in initVideo; it stays 0 until then, so the
     * log in initMandatory prints 0. Remote video whose uid matches is treated as the coach, and
     * any other uid as a screen share.
     */
    private var coachVideoAgora: Int = 0
    private var sessionScreenSharing : String? = null
    /**
     * Uid of the current screen-share stream, set in onFirstRemoteVideoDecoded and reset to 0 when
     * the coach goes offline.
     */
    private var sharingVideoAgora: Int = 0
    /**
     * Renderer views that are created lazily and then reused, so switching between coach-only and
     * screen-share layouts moves the same surfaces between frames instead of making new ones.
     */
    private var svCoach: SurfaceView? = null
    private var svScreenSharing : SurfaceView?= null

    /**
     * The order of the calls matters: initMandatory reads the extras and sets the chat adapter
     * that initUI and later steps rely on, initLayout needs loadingDialog, and requestPermissions
     * runs last because it can start the video backend at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streaming)
        // Stops the display from sleeping for as long as this window is shown during a session.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initMandatory()
        initUI()
        initLayout()
        initClickListener()
        requestPermissions()
    }

    /**
     * Gives the chat list a vertical linear layout. When the "totalsecond" extra was present, the
     * countdown starts here, before any video connects; a later "timer" message replaces it.
     */
    private fun initUI() {
        Log.d(localClassName, "Init UI")
        val llm= LinearLayoutManager(this)
        val messageList = findViewById<RecyclerView>(R.id.messageList)
        messageList.layoutManager = llm
        llm.orientation = RecyclerView.VERTICAL
        timer?.let {
            countdownSession(it)
        }
    }

    /**
     * Reads every intent extra into fields and builds the helpers and the chat adapter; none of
     * these steps touch the video SDKs.
     */
    private fun initMandatory() {
        m_session = SessionManager(this)
        networkManager = NetworkManager(
            this, getUserProfileListener(), getStudyProgressListener(), getWeeklyProgressListener()
        )
        messageToast = MessageToast(this)
        loadingDialog = LoadingDialog(this)
        alertDialog = AlertDialog.Builder(this)

        // Both streamType and sessionType read the same "session_type" extra. sessionType is only
        // sent with the attendance call, and streamType is only used to choose the backend.
        streamType = intent.getStringExtra("session_type")
        sessionId = intent.getStringExtra("session_id")
        coachName = intent.getStringExtra("coachname")
        studentName = intent.getStringExtra("studentname")
        apiKey = intent.getStringExtra("api_key")
        token = intent.getStringExtra("sso_token")
        country = intent.getStringExtra("sso_country")
        email = intent.getStringExtra("email")
        sessionToken = intent.getStringExtra("session_token")
        sessionType = intent.getStringExtra("session_type")
        action = intent.getStringExtra("action")
        sessionScreenSharing = intent.getStringExtra("screensharing_id")
        // The extra is a decimal string of seconds, for example "3600" for one hour; toLong throws
        // on any other text.
        timer = intent.getStringExtra("totalsecond")?.toLong()
        // The Agora app id comes from a string resource, not from the intent, so every session
        // uses the same one.
        appId = getString(R.string.agora_app_id)
        // Used as the chat display name only when the "studentname" extra is missing.
        selfName = UserProfile.name

        messageBubbleList = mutableListOf()
        messageAdapter = MessageAdapter(this, messageBubbleList)
        val ry = findViewById<RecyclerView>(R.id.messageList)
        ry.adapter = messageAdapter

        Log.d(
            this.localClassName,
            "Streaming: Initialize Mandatory\n" +
                    "Streaming Type: $streamType\n" +
                    "Session Id (ChannelName): $sessionId\n" +
                    "Coach name: $coachName\n" +
                    "Student name: $studentName\n" +
                    "Country: $country\n" +
                    "Session Type: $sessionType\n" +
                    "Agora Screen Sharing Uid: $sessionScreenSharing\n" +
                    "Coach Uid: $coachVideoAgora\n" +
                    "Agora AppId: $appId"
        )

        // Adds these values under the "Live" tab of any error report Bugsnag sends later in this
        // process, including the one onDestroy sends.
        Bugsnag.addMetadata(
            "Live",
            mapOf(
                "Student name" to studentName,
                "Coach name" to coachName,
                "Session Id" to sessionId
            )
        )
    }

    /**
     * The loading dialog stays up until a connection signal arrives: OpenTok onConnected or
     * onStreamReceived, or, for Agora, a successful RTM login or channel join.
     */
    private fun initLayout() {
        if (!loadingDialog.isShowing && !this.isFinishing) {
            loadingDialog.show()
        }

        findViewById<TextView>(R.id.tvTimers).text = resources.getString(R.string.timer)

        // The chat drawer is locked closed, so a swipe cannot open it; only btnChat opens it, and
        // btnHide or back closes it.
        findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)

        val quickTips = findViewById<TextView>(R.id.quickTips)
        visibilityView(quickTips, true)

        // The small coach frame stays hidden until a screen share moves the coach's video into it.
        findViewById<FrameLayout>(R.id.coachVideo).visibility = View.INVISIBLE
    }

    private fun initClickListener() {
        findViewById<ImageView>(R.id.btnEnd).setOnClickListener {
            exitDialog()
        }

        // On OpenTok the own camera view, and the coach view when it is in the small frame, are GL
        // surfaces placed on top with setZOrderOnTop, so they are taken out of their frames while
        // the drawer is open; btnHide and onBackPressed put them back.
        findViewById<ImageView>(R.id.btnChat).setOnClickListener {
            if (unreadMessage) {
                unreadMessage = false
                findViewById<ImageView>(R.id.messageNotification).visibility = View.GONE
            }
            if (isOpentok() && mSession != null) {
                findViewById<FrameLayout>(R.id.studentVideo).removeView(mStudentPub?.view)
                findViewById<FrameLayout>(R.id.studentVideo).alpha = 0.0f
                if (findViewById<FrameLayout>(R.id.coachVideo).visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.coachVideo).removeView(mCoachSub?.view)
                    findViewById<FrameLayout>(R.id.coachVideo).alpha = 0.0f
                }
            }
            findViewById<DrawerLayout>(R.id.liveChatDrawer).openDrawer(findViewById<NavigationView>(R.id.liveChatNavigation))
            // Locking it open stops a swipe from closing the drawer while the video views are
            // detached; only btnHide or back can close it.
            findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(LOCK_MODE_LOCKED_OPEN)
        }

        findViewById<TextView>(R.id.btnSend).setOnClickListener {
            sendMessage()
        }

        // Undoes btnChat: it puts the publisher view back, puts the coach view back in the small
        // frame with half transparency on top, then closes and relocks the drawer.
        findViewById<TextView>(R.id.btnHide).setOnClickListener {
            hideSoftKeyboard(this)
            if (isOpentok()) {

                mStudentPub?.let { findViewById<FrameLayout>(R.id.studentVideo).addView(it.view) }
                findViewById<FrameLayout>(R.id.studentVideo).alpha = 0.5f
                if (findViewById<FrameLayout>(R.id.coachVideo).visibility == View.VISIBLE) {
                    // A view can have only one parent and addView throws if it already has one, so
                    // the coach view is removed first in case it is still attached.
                    if (findViewById<FrameLayout>(R.id.coachVideo).childCount > 0) {
                        findViewById<FrameLayout>(R.id.coachVideo).removeView(mCoachSub!!.view)
                    }
                    findViewById<FrameLayout>(R.id.coachVideo).addView(mCoachSub!!.view)
                    findViewById<FrameLayout>(R.id.coachVideo).alpha = 0.5f
                    (mCoachSub!!.view as? GLSurfaceView)?.setZOrderOnTop(true)
                }
            }
            findViewById<DrawerLayout>(R.id.liveChatDrawer).closeDrawer(
                findViewById<NavigationView>(R.id.liveChatNavigation)
            )
            findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)
        }

        // Turning the switch on asks the server for study and weekly progress; the weekly success
        // callback fills the text views in layoutStudyRecords. Turning it off only hides that
        // panel.
        findViewById<SwitchCompat>(R.id.btnSwitch).setOnCheckedChangeListener { _, b ->
            if (b) {
                networkManager.getStudyProgress()
                networkManager.getWeeklyProgress()
                findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * mSession.onPause lets the OpenTok SDK pause its video while the activity is in the
     * background; Agora is left running.
     */
    override fun onPause() {
        Log.d(localClassName, "onPause")
        // An open chat is closed as btnHide closes it, so the video views are attached again.
        if (findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
            findViewById<TextView>(R.id.btnHide).performClick()
        }
        if (isOpentok()) {
            mSession?.onPause()
        }
        super.onPause()
    }

    /**
     * On OpenTok this resumes the session and reattaches the drag listener to the own camera
     * frame. The listener is only set when a session exists.
     */
    override fun onResume() {
        Log.d(localClassName, "onResume")
        super.onResume()
        if (!isOpentok()) {
            Log.d(localClassName, "Agora: onResume")
            runOnUiThread {
                if (loadingDialog.isShowing && this.isFinishing) {
                    loadingDialog.dismiss()
                }
            }
        } else {
            mSession?.let {
                it.onResume()
                findViewById<FrameLayout>(R.id.studentVideo).setOnTouchListener(this)
            }
        }
    }

    /**
     * Teardown order on Agora: send a log report, upload the SDK log, leave the messaging channel
     * and log out, stop video and audio, leave the RTC channel, destroy the engine, and finally
     * write the screen-share log to a file.
     */
    override fun onDestroy() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        // Nothing to tear down when the screen closed before the Agora clients were made.
        if (!isOpentok() && ::agoraRtmChannel.isInitialized) {
            // LiveLog is sent as a handled error only so that a report carrying the "Live" and
            // "Screensharing" metadata reaches Bugsnag.
            Bugsnag.notify(LiveLog("For Logging Only"))
            // Asks the engine to upload its log; the outcome, if delivered, is logged by
            // onUploadLogResult in the event handler.
            mRtcEngine.uploadLogFile()

            agoraRtmClient.logout(null)
            agoraRtmChannel.leave(null)
            // Stop remote video
            mRtcEngine.muteRemoteVideoStream(coachVideoAgora, true)
            // Stop local video feed and mic
            mRtcEngine.disableVideo()
            mRtcEngine.disableAudio()
            // leave & destroy engine
            mRtcEngine.leaveChannel()
            RtcEngine.destroy()
            // screenShareLog holds one line for each screen-share start or stop, appended by
            // onFirstRemoteVideoDecoded and onRemoteUserOffline.
            saveLog(screenShareLog.toString())
        }
        if (isOpentok()) mSession?.disconnect()
        // Cancelling here keeps onFinish from calling sessionExpired, and so building a dialog, on
        // an activity that is already destroyed.
        timerObj?.cancel()
        timerObj = null
        super.onDestroy()
    }

    /**
     * While the chat drawer is open, back acts like btnHide; otherwise it leaves at once through
     * exitDialog, which does not ask for confirmation.
     */
    @SuppressLint("Override")
    override fun onBackPressed() {
        if (findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
            findViewById<DrawerLayout>(R.id.liveChatDrawer).closeDrawer(
                findViewById<NavigationView>(R.id.liveChatNavigation)
            )
            findViewById<DrawerLayout>(R.id.liveChatDrawer).setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)

            if (isOpentok()) {
                mStudentPub?.let { findViewById<FrameLayout>(R.id.studentVideo).addView(it.view) }
                findViewById<FrameLayout>(R.id.studentVideo).alpha = 0.5f
                if (findViewById<FrameLayout>(R.id.coachVideo).visibility == View.VISIBLE) {
                    if (findViewById<FrameLayout>(R.id.coachVideo).childCount > 0) {
                        findViewById<FrameLayout>(R.id.coachVideo).removeView(mCoachSub!!.view)
                    }
                    findViewById<FrameLayout>(R.id.coachVideo).addView(mCoachSub!!.view)
                    findViewById<FrameLayout>(R.id.coachVideo).alpha = 0.5f
                    (mCoachSub!!.view as? GLSurfaceView)?.setZOrderOnTop(true)
                }
            }
        } else {
            exitDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This request code is shared by the runtime permission request and the settings screen. The
        // settings screen returns no result, so video setup is retried once both permissions are
        // granted, and the screen closes otherwise.
        if (requestCode == RC_SETTINGS_SCREEN_PERM) {
            if (EasyPermissions.hasPermissions(this, *permission)) {
                initVideo()
            } else {
                this.finish()
            }
        }
    }

    /**
     * When both permissions are already held, video starts straight away. Otherwise
     * EasyPermissions shows the rationale and requests them; the answer comes back through
     * onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
     */
    private fun requestPermissions() {
        if (EasyPermissions.hasPermissions(this, *permission)) {
            Log.d(localClassName, "initVideo")
            initVideo()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.rationale_video_app),
                RC_SETTINGS_SCREEN_PERM,
                *permission
            )
        }
    }

    /**
     * Entered from the permission paths, the settings return and the Retry buttons. For OpenTok,
     * an apiKey of "2" selects API_KEY[1]. An index outside the table, such as one produced by
     * "0", ends in the "Invalid API key" toast and finish. For Agora the coach uid is parsed from
     * sessionToken and the engine is built.
     */
    private fun initVideo() {
        if (isOpentok()) {
            if (apiKey != null) {
                Log.d(localClassName, "apiKey not null")
                try {
                    initOpentokSession(
                        OpenTokConfig.API_KEY[apiKey!!.toInt() - 1],
                        sessionId!!,
                        sessionToken!!
                    )
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                    runOnUiThread(
                        messageToast.getMessageToastRunnable(
                            "Invalid API key",
                            MessageToast.ERROR,
                            MessageToast.SHORT
                        )
                    )
                    this.finish()
                }
            } else {
                Log.d(localClassName, "apiKey null")
                initOpentokSession(OpenTokConfig.API_KEY[0], sessionId!!, sessionToken!!)
            }
        } else {
            // For example, a sessionToken of "12345" makes uid 12345 the coach in
            // onFirstRemoteVideoDecoded and onUserOffline.
            coachVideoAgora = sessionToken!!.toInt()
            initAgoraEngine()
        }
    }

    /**
     * connect is asynchronous: onConnected follows on success, and onError shows the retry dialog
     * on failure. Each call builds a new Session and replaces mSession.
     */
    private fun initOpentokSession(apiKey: String, sessionId: String, token: String) {
        Log.d(this.localClassName, "apiKey = $apiKey, \nsessionId = $sessionId")
        this.sessionId = sessionId
        this.token = token
        mSession = Session.Builder(this, apiKey, sessionId).build()

        mSession?.let {
            it.setSessionListener(this)
            it.setConnectionListener(this)
            it.setReconnectionListener(this)
            it.setSignalListener(this)
            it.connect(token)
        }
    }

    /**
     * The order is required: listeners first, because create and createChannel take them; then the
     * engine; video settings and the local preview need the engine; joining comes last.
     */
    private fun initAgoraEngine() {
        initAgoraListener()
        setupAgora()
        setupVideoProfile()
        setupLocalVideo()
        joinChannel()
    }

    /**
     * Created in setupAgora, so only Agora mode ever has it; the Agora offline and decode handlers
     * append to it, and onDestroy writes it to a file.
     */
    lateinit var screenShareLog: StringBuilder

    /**
     * Creates the RTM client and RTC engine and logs in to RTM with studentName as the user id and
     * no token. Any exception during creation is logged and rethrown as a RuntimeException
     * carrying the stack trace; nothing in this class catches it.
     */
    private fun setupAgora() {
        try {
            agoraRtmClient = RtmClient.createInstance(this, appId, null)
            agoraRtmClient.setLogFilter(15)
            mRtcEngine = RtcEngine.create(this, appId, mRtcEventHandler)
            mRtcEngine.setLogFilter(15)
            screenShareLog = StringBuilder()

            Log.d("Agapp", "Agora: Login to RTM")

            agoraRtmClient.login(
                null,
                studentName,
                object : ResultCallback<Void> {
                    // A successful RTM login is one of the events that remove the loading dialog.
                    override fun onSuccess(p0: Void?) {
                        Log.d("Agapp", "RTM: Login success")
                        if (loadingDialog.isShowing) {
                            loadingDialog.dismiss()
                        }
                    }

                    // The login failure only shows a long alert toast with the SDK's description;
                    // the RTC video path carries on regardless.
                    override fun onFailure(errorInfo: ErrorInfo?) {
                        Log.d("Agapp", "RTM: Login failed")
                        runOnUiThread(
                            messageToast.getMessageToastRunnable(
                                "Agora real-time messaging login failed:\n" +
                                        errorInfo?.errorDescription,
                                MessageToast.ALERT,
                                MessageToast.LONG
                            )
                        )
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(localClassName, Log.getStackTraceString(e))

            throw RuntimeException(
                "NEED TO check rtc/rtm sdk init fatal error\n" +
                        Log.getStackTraceString(e)
            )
        }
    }

    /**
     * Sends 640x360 video at 15 fps with the standard bitrate, held in portrait orientation
     * whatever way the device is turned.
     */
    private fun setupVideoProfile() {
        Log.d(localClassName, "Agora: setupVideoProfile")
        mRtcEngine.enableVideo()
        mRtcEngine.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
    }

    /**
     * The local preview goes into the small studentVideo frame and is drawn as a media overlay
     * above the main remote view. The drag listener is attached to both small frames, and chat
     * input is enabled here because Agora has no onConnected.
     */
    private fun setupLocalVideo() {
        Log.d(localClassName, "Agora: setupLocalVideo")
        val surfaceView = RtcEngine.CreateRendererView(this)
        surfaceView?.let {
            it.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.studentVideo).addView(it)
            findViewById<FrameLayout>(R.id.studentVideo).setOnTouchListener(this)
            findViewById<FrameLayout>(R.id.coachVideo).setOnTouchListener(this)
        }
        findViewById<EditText>(R.id.etTypeMessage).isEnabled = true
        // In setupLocalVideo the uid 0 refers to this device's own user.
        mRtcEngine.setupLocalVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, 0))
    }

    private fun joinChannel() {
        Log.d(localClassName, "Agora: joinChannel")
        // With no token and uid 0, the engine picks this user's uid; the channel name is the
        // session id, and onJoinChannelSuccess follows when the join succeeds.
        mRtcEngine.joinChannel(null, sessionId, "Extra Optional Data", 0)
        // The RTM channel uses the same session id as its name, so chat and timer messages go to
        // the same group as the video.
        agoraRtmChannel = agoraRtmClient.createChannel(sessionId, channelListener)
        agoraRtmChannel.join(object : ResultCallback<Void> {
            override fun onSuccess(p0: Void?) {
                Log.d("Agapp", "RTM: Join channel success")
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                Log.d("Agapp", "RTM: Join channel failed: ${errorInfo?.errorDescription}")
            }
        })
    }

    /**
     * Screen-share mode puts the shared screen full size in mainVideo, moves the coach into the
     * small coachVideo overlay and enables zoom. Coach-only mode puts the coach in mainVideo,
     * disables zoom and hides the small frame. Both modes hide the quick tips and the
     * study-records panel.
     */
    private fun setupRemoteVideo(isScreenShare: Boolean) {
        if (isScreenShare) {
            Log.d(localClassName, "Agora: Screen Sharing Mode")
            // Clearing mainVideo first detaches svCoach if it was showing there, so it can be
            // added to coachVideo without already having a parent.
            findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()

            if (svCoach == null) {
                svCoach = RtcEngine.CreateRendererView(this)
            }
            if (svScreenSharing == null) {
                svScreenSharing = RtcEngine.CreateRendererView(this)
            }
            visibilityView(findViewById(R.id.coachVideo), true)
            svCoach!!.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.coachVideo).addView(svCoach)
            findViewById<FrameLayout>(R.id.mainVideo).addView(svScreenSharing)
            findViewById<ZoomLayout>(R.id.fZoom).setScalable(true)

            // Each canvas binds a surface to a remote uid, so the coach's and the share's streams
            // render into their own views.
            mRtcEngine.setupRemoteVideo(VideoCanvas(svCoach, VideoCanvas.RENDER_MODE_FIT, coachVideoAgora))
            mRtcEngine.setupRemoteVideo(
                VideoCanvas(
                    svScreenSharing,
                    VideoCanvas.RENDER_MODE_FIT,
                    sharingVideoAgora
                )
            )
        } else {
            Log.d(localClassName, "Agora: Coach Only Mode")
            if (svCoach == null) {
                svCoach = RtcEngine.CreateRendererView(this)
            }
            findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
            findViewById<FrameLayout>(R.id.mainVideo).addView(svCoach)
            findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
            findViewById<FrameLayout>(R.id.coachVideo).visibility = View.INVISIBLE
            mRtcEngine.setupRemoteVideo(VideoCanvas(svCoach, VideoCanvas.RENDER_MODE_FIT, coachVideoAgora))
        }
        visibilityView(findViewById(R.id.quickTips), false)
        findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
        visibilityView(findViewById(R.id.layoutStudyRecords), false)
    }

    /**
     * Called for any remote uid going offline, and by sessionExpired with the coach uid. Coach
     * offline: the old coach surface is put back into mainVideo, quick tips return, and both
     * surfaces and the share uid are reset so the next decode builds fresh ones. Any other uid:
     * the share ended, so the coach returns full size with zoom off and a "stop" line is logged.
     */
    private fun onRemoteUserOffline(uid: Int) {
        Log.d(localClassName, "Agora: remote userOffline $uid")
        findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
        findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
        visibilityView(findViewById(R.id.coachVideo), false)
        if (uid == coachVideoAgora) {
            if (svCoach != null) {
                findViewById<FrameLayout>(R.id.mainVideo).addView(svCoach)
                visibilityView(findViewById(R.id.quickTips), true)
                svCoach = null
                svScreenSharing = null
                sharingVideoAgora = 0
            }
        } else {
            // Taking the coach surface out of the media overlay layer puts it back beneath the
            // local preview once it fills the main frame.
            svCoach?.setZOrderMediaOverlay(false)
            findViewById<FrameLayout>(R.id.mainVideo).addView(svCoach ?: RtcEngine.CreateRendererView(this))
            findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
            mRtcEngine.setupRemoteVideo(VideoCanvas(svCoach, VideoCanvas.RENDER_MODE_FIT, coachVideoAgora))
            // A line looks like "<timestamp> [67890]: stop ScreenSharing" followed by CRLF,
            // matching the "start" lines written on decode.
            screenShareLog.append(
                String.format(
                    "%1s [%2s]: %3s ScreenSharing\r\n",
                    AppUtil.getDateTimeStamp(),
                    uid,
                    "stop"
                )
            )
            Bugsnag.addMetadata(
                "Screensharing",
                "stop",
                String.format("%1s [%2s]", AppUtil.getDateTimeStamp(), uid)
            )
        }
        findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
        visibilityView(findViewById(R.id.layoutStudyRecords), false)
    }

    /**
     * Shows or hides the first view in mainVideo when its tag equals uid; a view without a tag is
     * left as it is.
     */
    private fun onRemoteUserVideoMuted(uid: Int, muted: Boolean) {
        val surfaceView = findViewById<FrameLayout>(R.id.mainVideo).getChildAt(0) as SurfaceView
        val tag = surfaceView.tag
        if (tag != null && tag as Int == uid) {
            surfaceView.visibility = if (muted) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shown when Agora reports the connection lost. The dialog cannot be cancelled; Retry runs
     * initVideo again, which for Agora rebuilds the engine and messaging client and rejoins, and
     * Exit finishes the activity.
     */
    private fun onUserConnectionLost() {
        alertDialog
            .setIcon(R.drawable.ico_error)
            .setTitle("Network Failed")
            .setMessage("Session has lost, please check the internet connection.")
            .setCancelable(false)
            .setPositiveButton("Retry") { d: DialogInterface, w: Int ->
                d.dismiss()
                initVideo()
            }
            .setNegativeButton("Exit") { d: DialogInterface, w: Int ->
                d.dismiss()
                this.finish()
            }
            .create()
            .show()
    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden view keeps its place in the layout.
     */
    private fun visibilityView(view: View, isShow: Boolean) {
        view.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }

    /**
     * equals on a nullable string returns false for null, so a missing "session_type" extra
     * selects Agora.
     */
    private fun isOpentok(): Boolean {
        if (streamType.equals("opentok")) return true
        return false
    }

    /**
     * The argument is a count of seconds. Any running timer is cancelled first so
     * that a later "timer" message replaces the countdown instead of running alongside it.
     */
    private fun countdownSession(totalSeconds: Long) {
        timerObj?.cancel()
        timerObj = null
        // For example, 3725 seconds become 3,725,000 ms, and the first tick shows 01:02:05. The
        // timer is created on the UI thread so its ticks run there and can update tvTimers.
        val time = totalSeconds * 1000
        runOnUiThread {
            timerObj = object : CountDownTimer(time, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division rounds down, so a tick at 59,999 ms shows 00:00:59.
                    val seconds = millisUntilFinished / 1000
                    findViewById<TextView>(R.id.tvTimers).text = String.format(
                        "%02d:%02d:%02d",
                        seconds / 3600,
                        (seconds % 3600) / 60,
                        seconds % 60
                    )
                }

                override fun onFinish() {
                    // When the countdown reaches zero, the session-ended dialog is shown; this is
                    // the path that ends a session on time.
                    sessionExpired()
                }
            }.start()
        }

    }

    /**
     * On OpenTok the text goes out as a "chat" signal to the whole session; it reaches the list
     * when this device's own signal comes back to onSignalReceived. On Agora it is wrapped in
     * JSON, Base64 encoded and sent on the RTM channel, and it is added to the list in the send
     * callback.
     */
    private fun sendMessage() {
        val msg = findViewById<EditText>(R.id.etTypeMessage).text.toString()


        if (msg.isNotEmpty()) {
            if (isOpentok()) {
                mSession!!.sendSignal("chat", msg)
            } else {
                // The JSON has the form {"type":"chat","data":{name,message,isCoach:false}}, the
                // same shape onMessageReceived parses, so both ends read one format.
                val gson = GsonBuilder().setLenient().create()
                val jsonString = gson
                    .toJson(
                        Message(
                            "chat",
                            Message.DataMessage(
                                studentName ?: selfName!!,
                                msg,
                                false
                            )
                        )
                    )

                val base64 = Base64.encodeToString(
                    jsonString.toByteArray(Charset.forName("UTF-8")),
                    Base64.DEFAULT
                )
                val message = agoraRtmClient.createMessage(base64)

                agoraRtmChannel.sendMessage(message, object : ResultCallback<Void> {
                    override fun onSuccess(p0: Void?) {
                        Log.d("Agapp", "send message success")
                        runOnUiThread {
                            showMessage(studentName ?: selfName!!, msg, false)
                        }
                    }

                    override fun onFailure(errorInfo: ErrorInfo?) {
                        Log.e(
                            "Agapp", "failed to send message: ${errorInfo?.errorCode}" +
                                    " - ${errorInfo?.errorDescription}"
                        )
                        if (errorInfo != null) {
                            runOnUiThread {
                                // An error whose code is 4 is handled like a success and the
                                // message is still shown; any other code only gives a toast, and
                                // the text is not added.
                                if (errorInfo.errorCode == 4) {
                                    showMessage(studentName ?: selfName!!, msg, false)
                                } else {
                                    Toast.makeText(
                                        this@StreamingActivity,
                                        "failed to send message\n" +
                                                "${errorInfo.errorCode}: ${errorInfo.errorDescription}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                })

                Log.d(this.localClassName, "send message: $base64")
            }
        }
        // The input is cleared in every case, including empty input and before the Agora send
        // result is known.
        findViewById<EditText>(R.id.etTypeMessage).setText("")
    }

    /**
     * Appends the bubble, notifies the adapter of the new last index (with three bubbles already
     * present, index 3) and scrolls there. It also hands the text to Constant.addMessageBubble,
     * with a null account turned into an empty string.
     */
    private fun showMessage(account: String?, message: String, isCoach: Boolean) {
        val msg = BubbleMessage(account, message, isCoach)
        messageBubbleList.add(msg)
        messageAdapter!!.notifyItemInserted(messageBubbleList.size - 1)
        val recyclerView = findViewById<RecyclerView>(R.id.messageList)
        recyclerView.scrollToPosition(messageBubbleList.size - 1)
        Constant.addMessageBubble(account.orEmpty(), message)
    }

    /**
     * The keyboard is hidden only when a view in this window has focus and the input method is
     * active; otherwise this does nothing.
     */
    private fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = activity.currentFocus
        if (currentFocusedView != null) {
            if (inputMethodManager.isActive)
                inputMethodManager
                    .hideSoftInputFromWindow(
                        currentFocusedView.windowToken, 0
                    )
        }
    }

    /**
     * Logs the error and shows a dialog whose OK button finishes the activity.
     */
    private fun showConfigError(alertTitle: String, errorMessage: String) {
        Log.e(localClassName, "Error $alertTitle: $errorMessage")
        alertDialog
            .setIcon(R.drawable.ico_warning)
            .setTitle(alertTitle)
            .setMessage(errorMessage)
            .setPositiveButton("Ok") { d: DialogInterface, w: Int ->
                d.dismiss()
                this.finish()
            }
            .create()
            .show()
    }

    private fun showOpenTokError(opentokError: OpentokError) {
        errorConnectionDialog(opentokError.message)
    }

    /**
     * Drops the OpenTok coach subscriber and publisher references; mainVideo and studentVideo are
     * cleared whether those references were null or not. Retry disconnects the old session and
     * runs initVideo, which builds a new Session; Exit finishes.
     */
    private fun errorConnectionDialog(errorMessage: String) {
        Log.d(localClassName, "Error Connection Dialog")
        mCoachSub?.let {
            mCoachSub = null
            findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
        } ?: findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
        mStudentPub?.let {
            mStudentPub = null
            findViewById<FrameLayout>(R.id.studentVideo).removeAllViews()
        } ?: findViewById<FrameLayout>(R.id.studentVideo).removeAllViews()

        alertDialog
            .setCancelable(false)
            .setIcon(R.drawable.ico_error)
            .setTitle("Failed to connect")
            .setMessage(errorMessage)
            .setPositiveButton("Retry") { d: DialogInterface, w: Int ->
                d.dismiss()
                mSession?.disconnect()
                initVideo()
            }
            .setNegativeButton("Exit") { d: DialogInterface, w: Int ->
                d.dismiss()
                this.finish()
            }
            .create()
            .show()
    }

    /**
     * true shows the loading dialog while the connection is retried; false removes it and shows a
     * "Session has been reconnected" dialog. Both backends call this from their reconnect events.
     */
    private fun showReconnectionDialog(isShow: Boolean) {
        if (isShow) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
            alertDialog
                .setIcon(R.drawable.ico_success)
                .setTitle("Network Succeeded")
                .setMessage("Session has been reconnected.")
                .setPositiveButton("OK") { d: DialogInterface, _: Int ->
                    d.dismiss()
                }
                .setNegativeButton("") { _: DialogInterface, _: Int -> }
                .create()
                .show()
        }

    }

    /**
     * Reached from the countdown's onFinish. On Agora the coach-offline handling runs first to
     * clear the screen. The Exit button disconnects OpenTok, opens the live web view and finishes;
     * the dialog cannot be cancelled otherwise.
     */
    internal fun sessionExpired() {
        isShowDisconnectMessage = false

        if (!isOpentok()) {
            onRemoteUserOffline(coachVideoAgora)
        }
        alertDialog
            .setTitle("Information")
            .setMessage("The live session has ended.")
            .setCancelable(false)
            .setPositiveButton("Exit") { d: DialogInterface, w: Int ->
                // In Agora mode onDestroy leaves the channel and then destroys the engine.
                if (isOpentok()) {
                    mSession!!.disconnect()
                }
                d.dismiss()
                goToWebView()
                this.finish()
            }
            .setNegativeButton("") { _: DialogInterface, _: Int -> }
            .create()
            .show()
    }

    /**
     * This exits at once without asking: it disconnects the OpenTok session, opens the live web
     * view and finishes. In Agora mode onDestroy leaves the channel and then destroys the engine.
     */
    private fun exitDialog() {
        // The loading dialog is shown so that something covers the screen until the web view
        // opens.
        loadingDialog.show()
        isShowDisconnectMessage = false
        if (isOpentok()) {
            mSession!!.disconnect()
        }
        goToWebView()
        this.finish()
    }

    /**
     * Builds the live page address from SessionManager values: the base URL for "GET_LIVE_URL" on
     * m_session.server, then the token, "/username/" and the username, "/webview/1/country/" and
     * the lowercased server name. For example, with a token "abc", username "u1" and server name
     * "ID", the address ends in "abc/username/u1/webview/1/country/id". SINGLE_TOP reuses a web
     * view already at the top of the stack.
     */
    private fun goToWebView() {
        loadingDialog.show()
        GlobalVar.WEBVIEW_TITLE = resources.getString(R.string.live)
        GlobalVar.URL_NOW = GlobalVar.getUrl(
            "GET_LIVE_URL",
            m_session.server
        ) + m_session.token + "/username/" + m_session.username +
                "/webview/1/country/" + m_session.serverName!!.toLowerCase()
        startActivity(
            Intent(this, WebViewActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this object.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * This can be called when only one of the two permissions was granted, so both are checked
     * again before video starts.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.hasPermissions(this, *permission)) {
            initVideo()
        }
    }

    /**
     * When a permission was denied with "don't ask again", the only way forward is the app
     * settings screen; that screen returns to onActivityResult under the same request code. Any
     * other denial, or Cancel, closes the screen.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            alertDialog.setTitle(getString(R.string.title_settings_dialog))
                .setMessage(getString(R.string.rationale_ask_again))
                .setPositiveButton(getString(R.string.setting)) { d: DialogInterface, w: Int ->
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    startActivityForResult(intent, RC_SETTINGS_SCREEN_PERM)
                }
                .setNegativeButton(getString(R.string.cancel)) { d: DialogInterface, w: Int ->
                    this.finish()
                }
                .create()
                .show()
        } else {
            this.finish()
        }
    }

    /**
     * The own camera publisher is built and shown here but not published yet;
     * getAttendanceListener publishes it once the attendance call ends, whether it succeeded or
     * failed. The attendance time is the device's local time as HH:mm:ss.
     */
    override fun onConnected(session: Session) {
        Log.d("opentok", "SessionListener-onConnected")
        loadingDialog.dismiss()

        findViewById<EditText>(R.id.etTypeMessage).isEnabled = true

        mStudentPub = Publisher.Builder(this).build()
        mStudentPub?.let {
            it.setPublisherListener(this)
            it.renderer.setStyle(
                BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL
            )
            findViewById<FrameLayout>(R.id.studentVideo).addView(it.view)
            (it.view as? GLSurfaceView)?.setZOrderOnTop(true)
        }
        networkManager.sendAttendance(
            SimpleDateFormat("HH:mm:ss").format(Date()),
            sessionId!!, sessionType!!, getAttendanceListener()
        )
    }

    override fun onDisconnected(session: Session) {
        Log.d("opentok", "SessionListener-onDisconnected")
    }

    /**
     * Screen-share streams are subscribed once into mainVideo with zoom on, and the coach view
     * then moves to the small frame. Camera streams set coachName from the stream name and are
     * subscribed once into mainVideo, with the small frame hidden and the progress switch shown.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        Log.d("opentok", "SessionListener-onStreamReceived")
        Log.d(localClassName, "onStreamReceived. Session: $session, Stream: $stream")
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeScreen) {
            runOnUiThread(
                messageToast.getMessageToastRunnable(
                    String.format(getString(R.string.screen_share_connected), coachName),
                    MessageToast.SUCCESS,
                    MessageToast.LONG
                )
            )

            if (mSharingSub == null) {
                mSharingSub = Subscriber.Builder(this, stream).build()
                mSharingSub?.let {
                    it.renderer.setStyle(
                        BaseVideoRenderer.STYLE_VIDEO_SCALE,
                        BaseVideoRenderer.STYLE_VIDEO_FILL
                    )
                    it.setSubscriberListener(this)
                    it.setVideoListener(this)
                    mSession!!.subscribe(it)
                    findViewById<FrameLayout>(R.id.mainVideo).addView(it.view)
                    findViewById<ZoomLayout>(R.id.fZoom).setScalable(true)
                }
            }
            // The coach view is removed from mainVideo before being added to coachVideo, because a
            // view can only have one parent.
            mCoachSub?.let {
                findViewById<FrameLayout>(R.id.mainVideo).removeView(it.view)
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.coachVideo).addView(it.view)
                (it.view as? GLSurfaceView)?.let {
                    // The coach surface goes on top only when the chat drawer is closed, so it
                    // does not draw over the chat.
                    if (!findViewById<DrawerLayout>(R.id.liveChatDrawer).isDrawerOpen(GravityCompat.START)) {
                        it.setZOrderOnTop(true)
                    }
                }
                findViewById<FrameLayout>(R.id.coachVideo).setOnTouchListener(this)
            }
        } else {
            coachName = stream.name
            if (mCoachSub == null) {
                findViewById<SwitchCompat>(R.id.btnSwitch).let { sv ->
                    visibilityView(sv, true)
                    sv.isChecked = false
                }
                mCoachSub = Subscriber.Builder(this, stream).build()
                mCoachSub?.let {
                    it.renderer.setStyle(
                        BaseVideoRenderer.STYLE_VIDEO_SCALE,
                        BaseVideoRenderer.STYLE_VIDEO_FILL
                    )
                    it.setSubscriberListener(this)
                    it.setVideoListener(this)
                    mSession!!.subscribe(it)
                    findViewById<FrameLayout>(R.id.mainVideo).addView(it.view)
                    findViewById<FrameLayout>(R.id.coachVideo).visibility = View.GONE
                    findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
                }
            }
        }
        visibilityView(findViewById(R.id.quickTips), false)
    }

    /**
     * When the screen share drops, the coach view returns full size to mainVideo, below other
     * surfaces and with zoom off. When a camera stream drops, both subscribers are released, both
     * frames are cleared and the study-records panel is switched off.
     */
    override fun onStreamDropped(session: Session, stream: Stream) {
        Log.d("opentok", "SessionListener-onStreamDropped")

        if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeScreen) {
            runOnUiThread(
                messageToast.getMessageToastRunnable(
                    String.format(getString(R.string.screen_share_disconnected), coachName),
                    MessageToast.ALERT, MessageToast.LONG
                )
            )
            if (mSharingSub != null) {
                mSharingSub = null
                findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
            }
            if (mCoachSub != null) {
                findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.GONE
                findViewById<FrameLayout>(R.id.mainVideo).addView(mCoachSub!!.view)
                (mCoachSub!!.view as? GLSurfaceView)?.setZOrderOnTop(false)
                findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
            }
        } else {
            if (mSharingSub != null) {
                mSharingSub = null
                findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
            }
            if (mCoachSub != null) {
                mCoachSub = null
                findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
                findViewById<FrameLayout>(R.id.coachVideo).visibility = View.INVISIBLE
            }
            findViewById<SwitchCompat>(R.id.btnSwitch).isChecked = false
            findViewById<FrameLayout>(R.id.layoutStudyRecords).visibility = View.INVISIBLE
        }
    }

    /**
     * Session errors go to the same retry-or-exit dialog as publisher and subscriber errors.
     */
    override fun onError(session: Session, opentokError: OpentokError) {
        Log.d("opentok", "SessionListener-onError")
        Log.d(localClassName, "Session: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    /**
     * Any new connection in the session is announced as the coach connecting; the connection is
     * not checked.
     */
    override fun onConnectionCreated(session: Session, connection: Connection) {
        runOnUiThread(
            messageToast.getMessageToastRunnable(
                getString(R.string.coach_connected), MessageToast.SUCCESS, MessageToast.LONG
            )
        )
    }

    override fun onConnectionDestroyed(session: Session, connection: Connection) {
        if (!this.isFinishing || isShowDisconnectMessage) {
            runOnUiThread(
                messageToast.getMessageToastRunnable(
                    getString(R.string.coach_disconnected), MessageToast.ALERT, MessageToast.LONG
                )
            )
        }
    }

    /**
     * Signals of type "chat" go to the chat list, and signals of type "timer" restart the
     * countdown; for a timer, data must be a decimal count of seconds such as "1800". Other types
     * are ignored.
     */
    override fun onSignalReceived(
        session: Session,
        type: String,
        data: String,
        connection: Connection
    ) {
        Log.d("opentok", "SignalListener-onSignalReceived")
        var isMe = true
        unreadMessage = true

        // A signal whose connection is this session's own is shown under studentName ?: selfName. Anything else
        // is shown as from the coach, named after the coach subscriber's stream. That name is null
        // when no coach subscriber exists.
        if (connection != mSession!!.connection) {
            isMe = false
        }

        if (type == "chat") {
            if (isMe) {
                showMessage(studentName ?: selfName!!, data, false)
            } else {
                showMessage(mCoachSub?.stream?.name, data, true)
            }
            // The unread badge appears only while the chat drawer is not on screen; btnChat clears
            // it.
            if (unreadMessage && !findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
                findViewById<ImageView>(R.id.messageNotification).visibility = View.VISIBLE
            }
        }
        if (type == "timer") {
            countdownSession(data.toLong())
        }
    }

    /**
     * The subscriber connect and disconnect events are only logged; the layout changes are made in
     * onStreamReceived and onStreamDropped.
     */
    override fun onConnected(subscriberKit: SubscriberKit) {
        Log.d("opentok", "SubscriberListener-onConnected")
    }

    override fun onDisconnected(subscriberKit: SubscriberKit) {
        Log.d("opentok", "SubscriberListener-onDisconnected")
    }

    /**
     * Errors from either subscriber lead to the same retry-or-exit dialog, which also clears the
     * video frames.
     */
    override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
        Log.d("opentok", "SubscriberListener-onError")
        Log.d(localClassName, "SubscriberKit: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    override fun onReconnected(session: Session) {
        Log.d("opentok", "ReconnectionListener-onReconnected")
        showReconnectionDialog(false)
    }

    /**
     * The loading dialog stays up until onReconnected removes it and shows the success dialog.
     */
    override fun onReconnecting(session: Session) {
        Log.d("opentok", "ReconnectionListener-onReconnecting")
        showReconnectionDialog(true)
    }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Log.d("opentok", "PublisherListener-onStreamCreated")
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Log.d("opentok", "PublisherListener-onStreamDestroyed")
    }

    /**
     * A publisher error also leads to the retry dialog, which drops mStudentPub and clears the own
     * camera frame.
     */
    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        Log.d("opentok", "PublisherListener-onError")
        Log.d(localClassName, "PublisherKit: ${opentokError.message}")
        showOpenTokError(opentokError)
    }

    override fun onVideoDataReceived(p0: SubscriberKit?) {
        Log.d("opentok", "VideoListener-onVideoDataReceived")
    }

    /**
     * The OpenTok SDK has turned off the coach video because of poor quality; an indefinite snack
     * bar and a long toast tell the student that only audio remains.
     */
    override fun onVideoDisabled(p0: SubscriberKit?, p1: String?) {
        Log.d("opentok", "VideoListener-onVideoDisabled")
        showSnackBar(true, "Poor connection. Video is disabled, switching to audio only.")
        Toast.makeText(
            applicationContext,
            "Poor connection. Video is disabled, switching to audio only.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Video came back, so the snack bar from the disable or warning events is dismissed.
     */
    override fun onVideoEnabled(p0: SubscriberKit?, p1: String?) {
        Log.d("opentok", "VideoListener-onVideoEnabled")
        showSnackBar(false, "")
    }

    /**
     * Shown before the SDK turns video off; onVideoDisableWarningLifted dismisses it if quality
     * recovers.
     */
    override fun onVideoDisableWarning(p0: SubscriberKit?) {
        Log.d("opentok", "VideoListener-onVideoDisableWarning")
        showSnackBar(true, "Poor internet connection quality, video will be disabled soon.")
        Toast.makeText(
            applicationContext,
            "Poor internet connection quality, video will be disabled soon.",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onVideoDisableWarningLifted(p0: SubscriberKit?) {
        Log.d("opentok", "VideoListener-onVideoDisableWarningLifted")
        showSnackBar(false, "")
    }

    /**
     * Builds the RTM channel listener and the RTC event handler; it must run before setupAgora and
     * joinChannel, which pass these objects to the SDK.
     */
    private fun initAgoraListener() {
        channelListener = object : RtmChannelListener {
            override fun onMemberCountUpdated(memberCount: Int) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "onMemberCountUpdated: memberCount: $memberCount"
                )
            }

            override fun onAttributesUpdated(attributes: MutableList<RtmChannelAttribute>?) {

            }

            // Each payload is Base64-encoded JSON. {"type":"timer","data":"1800"} restarts the
            // countdown at 00:30:00. {"type":"chat","data":{"name":..,"message":..,"isCoach":..}}
            // adds a bubble, and it is drawn as the coach's unless isCoach reads as the string
            // "false". The JSON boolean false also reads as "false".
            override fun onMessageReceived(
                rtmMessage: RtmMessage?,
                rtmChannelMember: RtmChannelMember?
            ) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "onMessageReceived: messageType ${rtmMessage?.messageType} - ${rtmMessage?.text}"
                )
                runOnUiThread {
                    // Like the OpenTok path, every incoming message marks chat unread, timer
                    // messages included, before the payload is parsed.
                    unreadMessage = true

                    // Decoding, field lookups and number parsing are inside this catch. A payload
                    // that is not a JSON object, misses a field or carries a non-numeric timer is
                    // dropped without effect.
                    try {
                        val decodedMessage =
                            String(Base64.decode(rtmMessage?.text, Base64.DEFAULT), Charsets.UTF_8)
                        val jsonPayload = JsonParser.parseString(decodedMessage).asJsonObject

                        Log.d(
                            "Agapp",
                            "Agora: decodedMessage: $decodedMessage, Message: ${rtmMessage?.text}"
                        )

                        val type = jsonPayload.get("type").asString
                        Log.d("Agora:", "type: $type")
                        if (type == "timer") {
                            val seconds: String = jsonPayload.get("data").asString
                            this@StreamingActivity.countdownSession(seconds.toLong())
                        } else if (type == "chat") {
                            val data = jsonPayload.getAsJsonObject("data")
                            val name = data.get("name").asString
                            val message = data.get("message").asString
                            val isNotCoach = data.get("isCoach").asString.equals("false")

                            showMessage(
                                name,
                                message,
                                !isNotCoach
                            )
                            if (unreadMessage && !findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
                                findViewById<ImageView>(R.id.messageNotification).visibility =
                                    View.VISIBLE
                            }
                        }
                    } catch (e: Exception) {
                        e.message
                    }
                }
            }

            // Image and file messages are ignored.
            override fun onImageMessageReceived(
                imageMessage: RtmImageMessage?,
                rtmChannelMember: RtmChannelMember?
            ) {

            }

            override fun onFileMessageReceived(
                fileMessage: RtmFileMessage?,
                rtmChannelMember: RtmChannelMember?
            ) {

            }

            // Member joins and leaves are only logged; presence in the video is tracked by the RTC
            // uid events instead.
            override fun onMemberJoined(channelMember: RtmChannelMember?) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "onMemberJoined: member: ${channelMember?.userId}"
                )
            }

            override fun onMemberLeft(channelMember: RtmChannelMember?) {
                Log.d(
                    this@StreamingActivity.localClassName, "onMemberLeft: member: ${
                        channelMember?.userId
                    }"
                )
            }
        }
        mRtcEventHandler = object : IRtcEngineEventHandler() {
            // Joining the RTC channel is the Agora point at which attendance is sent and the
            // loading dialog removed.
            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onJoinChannelSuccess. Channel: $channel, appId: $appId"
                )
                networkManager.sendAttendance(
                    SimpleDateFormat("HH:mm:ss").format(Date()),
                    sessionId!!,
                    sessionType!!,
                    getAttendanceListener()
                )
                loadingDialog.dismiss()
            }

            // The first decoded frame from a uid decides the layout. With a coach uid of 12345,
            // frames from 12345 select coach-only mode; frames from any other uid, say 67890,
            // store 67890 as sharingVideoAgora, log a "start" line and select screen-share mode.
            override fun onFirstRemoteVideoDecoded(
                uid: Int,
                width: Int,
                height: Int,
                elapsed: Int
            ) {
                runOnUiThread {
                    Log.d(
                        this@StreamingActivity.localClassName,
                        "Agora: New User Joined. Uid coach: $uid"
                    )
                    visibilityView(findViewById(R.id.quickTips), false)

                    if (uid == coachVideoAgora) {
                        runOnUiThread(
                            messageToast.getMessageToastRunnable(
                                getString(R.string.coach_connected),
                                MessageToast.SUCCESS,
                                MessageToast.LONG
                            )
                        )
                        setupRemoteVideo(false)
                    } else {
                        screenShareLog.append(
                            String.format(
                                "%1s [%2s]: %3s ScreenSharing\r\n",
                                AppUtil.getDateTimeStamp(),
                                uid,
                                "start"
                            )
                        )
                        Bugsnag.addMetadata(
                            "Screensharing",
                            "start",
                            String.format("%1s [%2s]", AppUtil.getDateTimeStamp(), uid)
                        )

                        sharingVideoAgora = uid
                        runOnUiThread(
                            messageToast.getMessageToastRunnable(
                                String.format(getString(R.string.screen_share_connected), coachName),
                                MessageToast.SUCCESS,
                                MessageToast.LONG
                            )
                        )
                        setupRemoteVideo(true)
                    }
                }
            }

            // The toast depends on isShowDisconnectMessage, but the layout is updated for every
            // offline uid so the screen never keeps a dead stream in place.
            override fun onUserOffline(uid: Int, reason: Int) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: User Offline. Uid: $uid"
                )
                runOnUiThread {
                    if (isShowDisconnectMessage) {
                        if (uid == coachVideoAgora) {
                            runOnUiThread(
                                messageToast.getMessageToastRunnable(
                                    getString(R.string.coach_disconnected),
                                    MessageToast.ALERT,
                                    MessageToast.LONG
                                )
                            )
                        } else {
                            runOnUiThread(
                                messageToast.getMessageToastRunnable(
                                    String.format(getString(R.string.screen_share_disconnected), coachName),
                                    MessageToast.ALERT,
                                    MessageToast.LONG
                                )
                            )
                        }
                    }
                    onRemoteUserOffline(uid)
                }
            }

            // Video mute changes are only logged; the posted block is empty.
            override fun onUserMuteVideo(uid: Int, muted: Boolean) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onUserMuteVideo"
                )
                runOnUiThread { }
            }

            // An interrupted connection shows the loading dialog; a later rejoin dismisses it, and
            // a lost connection opens the retry dialog.
            override fun onConnectionInterrupted() {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onConnectionInterrupted"
                )
                runOnUiThread { showReconnectionDialog(true) }
            }

            override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onRejoinChannelSuccess"
                )
                runOnUiThread { showReconnectionDialog(false) }
            }

            override fun onConnectionLost() {
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onConnectionLost"
                )
                runOnUiThread { onUserConnectionLost() }
            }

            // true means the coach stream fell back to audio only and the snack bar is shown;
            // false means video recovered and the snack bar is dismissed.
            override fun onRemoteSubscribeFallbackToAudioOnly(
                uid: Int,
                isFallbackOrRecover: Boolean
            ) {
                super.onRemoteSubscribeFallbackToAudioOnly(uid, isFallbackOrRecover)
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onRemoteSubscribeFallbackToAudioOnly uid : $uid"
                )

                if (isFallbackOrRecover)
                    showSnackBar(
                        true,
                        "Poor connection. Video is disabled, switching to audio only."
                    )
                else
                    showSnackBar(false, "")
            }

            // Every delay sample for every remote uid goes into one batch, coach and share
            // together, so each check looks at the last four samples of either.
            override fun onRemoteVideoTransportStats(
                uid: Int,
                delay: Int,
                lost: Int,
                rxKBitRate: Int
            ) {
                super.onRemoteVideoTransportStats(uid, delay, lost, rxKBitRate)
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: onRemoteVideoTransportStats uid:$uid" +
                            " delay:$delay lost:$lost rxBitRate:$rxKBitRate"
                )
                Log.d(
                    this@StreamingActivity.localClassName,
                    "Agora: delay: $delayTimeOut" +
                            " size: ${delayTimeOut.size}"
                )

                delayTimeOut.add(delay)

                // Warn when most of the recent delays are at or above 600
                if (delayTimeOut.size > 3) {
                    // For example, delays 650, 700, 120 and 610 give highPing 3, which shows the
                    // warning; 650, 120, 130 and 700 give 2, which dismisses it. Clearing
                    // afterwards means each sample is counted only once.
                    var highPing = 0

                    val iterator = delayTimeOut.iterator()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (next >= 600) {
                            highPing++
                        }
                    }

                    delayTimeOut.clear()

                    Log.d(
                        this@StreamingActivity.localClassName,
                        "Agora: highPing: $highPing"
                    )

                    if (highPing > 2) {
                        showSnackBar(
                            true,
                            "Poor internet connection quality, video will be disabled soon."
                        )
                    } else {
                        showSnackBar(false, "")
                    }
                }
            }

            // Receives the result of uploadLogFile from onDestroy; only logs it.
            override fun onUploadLogResult(requestId: String?, success: Boolean, reason: Int) {
                if (success) {
                    Log.d(this@StreamingActivity.localClassName, "Upload log success!")
                } else
                    Log.e(
                        this@StreamingActivity.localClassName,
                        "Upload log error: $reason"
                    )
            }
        }
    }

    /**
     * Only a failure has a visible effect: the current toast is cancelled so the new error
     * replaces it.
     */
    private fun getUserProfileListener(): UserProfileListener {
        return object : UserProfileListener {
            override fun onGetUserProfileStart() {

            }

            override fun onGetUserProfileSuccess() {

            }

            override fun onGetUserProfileFailure(message: String) {
                runOnUiThread { messageToast.cancel() }
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }
        }
    }

    /**
     * The study points themselves are displayed in onGetWeeklyProgressSuccess, which reads
     * StudyProgress together with WeeklyProgress, so this listener only logs or reports failure.
     */
    private fun getStudyProgressListener(): StudyProgressListener {
        return object : StudyProgressListener {
            override fun onGetStudyProgressStart() {
                Log.d("StudyProgress", "Start")
            }

            override fun onGetStudyProgressSuccess() {
                Log.d("StudyProgress", "Success")
            }

            override fun onGetStudyProgressFailure(message: String) {
                Log.d("StudyProgress", "Failed")
                runOnUiThread { messageToast.cancel() }
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }

        }
    }

    private fun getWeeklyProgressListener(): WeeklyProgressListener {
        return object : WeeklyProgressListener {
            override fun onGetWeeklyProgressStart() {
                Log.d("WeeklyProgress", "Start")
            }

            /**
             * Fills the study-records panel from the StudyProgress and WeeklyProgress values. Each
             * skill score is rounded to two places with Locale.US, so the decimal point is a dot
             * that toFloat can parse, and then printed as a Float. For example, 72.456 becomes
             * "72.46%" and 70.0 becomes "70.0%"; exactly zero prints as "0%".
             */
            override fun onGetWeeklyProgressSuccess() {
                Log.d("WeeklyProgress", "Success")
                runOnUiThread {
                    val studyPoints = StudyProgress.studyPointsUntilToday
                    val studyPointsMax = StudyProgress.studyPointsToPass
                    val coachingPoints = StudyProgress.livePointsUntilToday
                    val coachingPointsMax = StudyProgress.livePointsToPass
                    val weeklyTarget = WeeklyProgress.points
                    val weeklyTargetMax = WeeklyProgress.points_goal
                    val comprehension =
                        if (WeeklyProgress.comprehension != 0f) String.format(
                            Locale.US,
                            "%.2f",
                            WeeklyProgress.comprehension
                        ).toFloat() else "0"
                    val pronunciation =
                        if (WeeklyProgress.pronunciation != 0f) String.format(
                            Locale.US,
                            "%.2f",
                            WeeklyProgress.pronunciation
                        ).toFloat() else "0"
                    val listening =
                        if (WeeklyProgress.listening != 0f) String.format(
                            Locale.US,
                            "%.2f",
                            WeeklyProgress.listening
                        ).toFloat() else "0"
                    val speaking =
                        if (WeeklyProgress.speaking != 0f) String.format(
                            Locale.US,
                            "%.2f",
                            WeeklyProgress.speaking
                        ).toFloat() else "0"

                    findViewById<TextView>(R.id.tvStudyPoints).text =
                        "$studyPoints/$studyPointsMax"
                    findViewById<TextView>(R.id.tvCoachingPoints).text =
                        "$coachingPoints/$coachingPointsMax"
                    findViewById<TextView>(R.id.tvWeeklyTarget).text =
                        "$weeklyTarget/$weeklyTargetMax"
                    findViewById<TextView>(R.id.tvComprehension).text = "$comprehension%"
                    findViewById<TextView>(R.id.tvPronunciation).text = "$pronunciation%"
                    findViewById<TextView>(R.id.tvlistening).text = "$listening%"
                    findViewById<TextView>(R.id.tvSpeaking).text = "$speaking%"

                    Log.d(
                        this@StreamingActivity.localClassName,
                        "\nStudy Records:\nStudyPoints: $studyPoints/$studyPointsMax,\n" +
                                "CoachingPoints: $coachingPoints/$coachingPointsMax,\n" +
                                "Comprehension: $comprehension%,\nPronunciation: $pronunciation%,\n" +
                                "Listening: $listening%,\nSpeaking: $speaking%"
                    )
                }


            }

            override fun onGetWeeklyProgressFailure(message: String) {
                Log.d("WeeklyProgress", "Failed")
                runOnUiThread { messageToast.cancel() }
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    )
                )
            }
        }
    }

    /**
     * For OpenTok, mStudentPub is published when the attendance call ends, on success and on
     * failure alike, so the student's camera goes out either way; in Agora mode nothing is
     * published here.
     */
    private fun getAttendanceListener(): AttendanceListener {
        return object : AttendanceListener {
            override fun onSendAttendanceStart() {
                Log.d("SendAttendance", "Start")
            }

            override fun onSendAttendanceSuccess(type: String) {
                Log.d("SendAttendance", "onSuccess: $type")

                if (isOpentok()) {
                    mSession!!.publish(mStudentPub)
                }
            }

            override fun onSendAttendanceFailure(message: String) {
                Log.d("SendAttendance", "onFailure: $message")
                runOnUiThread {
                    messageToast.cancel()
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.LONG
                    ).run()
                }
                if (isOpentok()) {
                    mSession!!.publish(mStudentPub)
                }
            }

        }
    }

    /**
     * dX and dY hold the offset from the touch point to the view's corner at ACTION_DOWN, so
     * moving keeps the finger at the same spot on the view.
     */
    private var dX: Float? = null
    private var dY: Float? = null
    private var lastAction: Int? = null
    /**
     * Drags the small video frame under the finger. Positions are clamped to containerVideo's size
     * minus bottomView's size; with a container 1080 wide and bottomView 300 wide, x stays within
     * 0 to 780. Returning true claims the whole gesture for this listener.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dX = view.x - motionEvent.rawX
                dY = view.y - motionEvent.rawY
                lastAction = MotionEvent.ACTION_DOWN
            }

            MotionEvent.ACTION_MOVE -> {
                val parentWidth = findViewById<RelativeLayout>(R.id.containerVideo).width.toFloat()
                val widthChild = findViewById<FrameLayout>(R.id.bottomView).width.toFloat()
                val parentHeight = findViewById<RelativeLayout>(R.id.containerVideo).height.toFloat()
                val heightChild = findViewById<FrameLayout>(R.id.bottomView).height.toFloat()
                Log.d(localClassName, "minXChild: $widthChild, minYChild: $heightChild")

                var newX: Float = motionEvent.rawX + dX!!
                var newY: Float = motionEvent.rawY + dY!!

                // Keep the dragged view inside the video container
                newX = min(max(newX, 0f), parentWidth - widthChild)
                newY = min(max(newY, 0f), parentHeight - heightChild)

                view.x = newX
                view.y = newY
                lastAction = MotionEvent.ACTION_MOVE
            }

            MotionEvent.ACTION_UP -> {
                lastAction!!
            }
        }
        return true
    }

    /**
     * Shows an indefinite snack bar pinned to the top of containerView, which stays until a false
     * call dismisses it. A false call affects only the last snack bar shown.
     */
    private fun showSnackBar(isShow: Boolean, message: String) {
        if (isShow) {
            snackBar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.containerView),
                message,
                Snackbar.LENGTH_INDEFINITE
            )

            (snackBar!!.view.layoutParams as CoordinatorLayout.LayoutParams).gravity = Gravity.TOP

            snackBar!!.show()
        } else {
            snackBar?.let {
                if (it.isShown) it.dismiss()
            }
        }
    }

    /**
     * Writes the text to "screensharing.log" in this app's external files directory through
     * AppUtil.writeTextData.
     */
    private fun saveLog(textToSave: String) {
        val externalFile = File(this.getExternalFilesDir(null), "screensharing.log")
        AppUtil.writeTextData(externalFile, textToSave)
    }

    companion object {
        /**
         * The same code is used for the runtime permission request and the app settings screen,
         * and onActivityResult handles both.
         */
        private const val RC_SETTINGS_SCREEN_PERM = 123
    }
}
