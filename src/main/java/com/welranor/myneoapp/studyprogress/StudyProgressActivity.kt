/*
 * Shows the user's study progress. NetworkManager fetches the data, StudyProgressListener
 * callbacks report the result, and on success initContent copies the StudyProgress statics into
 * labels and rows of status dots. initContent then calls startAnim, which draws DecoView progress
 * rings, a scatter burst and a planet fade-in. The fetch runs from onCreate, again from onResume,
 * and whenever the chart is tapped, so every redraw first clears old views and chart series. The
 * study-now button opens another app through a deep link carrying session credentials; if that
 * fails, it opens the market page or, for China servers, shows the store list.
 */
package com.welranor.myneoapp.studyprogress

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.moreapps.AppUpdateDialog
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.ScatterEntry
import com.welranor.myneoapp.util.SessionManager
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent
import kotlinx.android.synthetic.main.activity_study_progress.*

import java.net.URLEncoder
import java.util.ArrayList

class StudyProgressActivity : AppCompatActivity() {
    /**
     * Caps the first row of dots; every dot after the seventh goes into the second container, so
     * 10 mastery tests give 7 dots in row one and 3 in row two, and there is no third row.
     */
    private val MAX_DOT_PER_ROW = 7

    lateinit var appUpdateDialog : AppUpdateDialog
    lateinit var decoView : DecoView
    /**
     * Supplies the username, token and server used in the deep link, the live-session URLs and the
     * China check.
     */
    lateinit var m_session: SessionManager
    lateinit var loadingDialog : LoadingDialog
    lateinit var messageToast : MessageToast
    lateinit var networkManager : NetworkManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first: it calls setContentView, and initAnim and initListener use the synthetic
        // view references, which need the inflated layout.
        initMandatory()
        initAnim()
        initListener()
        networkManager.getStudyProgress()
    }

    override fun onResume() {
        super.onResume()
        networkManager.getStudyProgress()
    }

    fun initMandatory() {
        // Both listener objects read loadingDialog, messageToast and appUpdateDialog only when
        // their methods run, so those fields must be assigned by the time a callback fires.
        networkManager = NetworkManager(this, getStudyProgressListener(), getStoreListListener())
        m_session = SessionManager(this)
        loadingDialog = LoadingDialog(this)
        appUpdateDialog = AppUpdateDialog(this)
        messageToast = MessageToast(this)
        // findViewById and every synthetic view reference below depend on this layout being set
        // first.
        setContentView(R.layout.activity_study_progress)
        decoView = findViewById(R.id.progressCoach)
    }

    private fun initAnim(){
        // Gives the scatter view three entries that share the star drawable, each with a different
        // tint.
        scatterView.addImages(this, 30, 15, arrayOf(ScatterEntry(Color.parseColor("#aee0f6"), R.drawable.star),ScatterEntry(Color.parseColor("#ffffff"), R.drawable.star),ScatterEntry(Color.parseColor("#51ee3d"), R.drawable.star)))
        scatterView.setHaphazardize(true)
    }

    fun initListener() {
        // Tapping the chart fetches again; a successful result reruns initContent, which clears
        // the old dots and series before redrawing.
        progressCoach.setOnClickListener {
            networkManager.getStudyProgress()
        }
        buttonClose.setOnClickListener {
            finish()
        }
        buttonStudyNow.setOnClickListener {
            var intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Each value is URL-encoded so that characters such as '&' or '=' in a username or
            // token cannot split the deep-link query string.
            val user        = URLEncoder.encode(m_session.getUsername(), "UTF-8")
            val token       = URLEncoder.encode(m_session.getToken(), "UTF-8")
            val server      = URLEncoder.encode(m_session.getServer(), "UTF-8")

            val deepLink = "nsa://login?email=$user&token=$token&country=$server"
            val targetPackage = "com.nexgen.nsa"

            try {
                intent.data = Uri.parse(deepLink)
                // Limits the intent to one package, so if that app is missing startActivity throws
                // ActivityNotFoundException instead of offering other apps.
                intent.setPackage(targetPackage)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Target app is not installed: open the market page, or the store list for CN
                if ( !m_session.getServer().equals("CN", ignoreCase = true)
                    && !m_session.getServer().equals("China", ignoreCase = true)
                ) {
                    // A fresh intent is built because the old one still carries the package
                    // restriction and the deep-link data.
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data = Uri.parse("market://details?id=$targetPackage")
                    startActivity(intent)
                } else {
                    // Only starts the fetch; the store list dialog appears later, through
                    // getStoreListListener's onSuccess.
                    networkManager.getStoreList()
                }
            }
        }


        linearLayoutLiveSession.setOnClickListener {
            // With no upcoming session, the live page opens inside WebViewActivity, with the title
            // and URL passed through GlobalVar and the URL ending in "/webview/1". Otherwise the
            // same URL, ending in "/webview/0", goes to any app that handles ACTION_VIEW.
            if (StudyProgress.upcomingCoachSessions == "") {
                GlobalVar.WEBVIEW_TITLE = resources.getString(R.string.live)
                GlobalVar.URL_NOW = GlobalVar.getUrl("GET_LIVE_URL", m_session.getServer()) + m_session.getToken() + "/username/" +
                        m_session.getUsername() + "/webview/1"
                startActivity(Intent(this, WebViewActivity::class.java))
            } else {
                startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse(GlobalVar.getUrl("GET_LIVE_URL", m_session.getServer()) + m_session.getToken() + "/username/" + m_session.getUsername() + "/webview/0")
                ))
            }
        }
    }

    private fun startAnim() {
        // Uses the label's position in its parent: with left 100, width 200, top 400 and height
        // 60, the scatter starts at x = 200, y = 370, which is half the label's height above its
        // top edge.
        val xMax = textViewCertificationLevel.left + textViewCertificationLevel.width / 2
        val yMax = textViewCertificationLevel.top - textViewCertificationLevel.height / 2
        // Users with live access get two rings, study and live points; all others get one study
        // ring.
        if (UserProfile.live_access) {
            multiProgress(
                StudyProgress.studyPointsUntilToday,
                StudyProgress.studyPointsToPass,
                StudyProgress.livePointsUntilToday,
                StudyProgress.livePointsToPass)
        }
        else {
            singleProgress(StudyProgress.studyPointsUntilToday, StudyProgress.studyPointsToPass)
        }
        startScatterAnim(xMax, yMax)

        // The planet is made visible and fades from transparent to opaque over 1800 ms.
        val planetAnim = AlphaAnimation(0.0f, 1.0f)
        planetAnim.duration = 1800
        imageViewPlanet.visibility = View.VISIBLE
        imageViewPlanet.startAnimation(planetAnim)
    }

    private fun singleProgress(currentValue: Int, maxValue: Int){
        // Gives a value on the chart's 0–100 scale: 30 of 120 points gives 25f.
        val percentage = (currentValue.toFloat() / maxValue.toFloat()) * 100f
        Log.d(localClassName, "value: $percentage")

        // Clears series from earlier loads so that refreshes do not stack rings on top of each
        // other.
        decoView.deleteAll()
        val bgColor = ContextCompat.getColor(applicationContext, R.color.grey_overlay)
        // The grey background track starts full (initial value 100) and visible, showing the empty
        // part of the ring.
        val seriesItem = SeriesItem.Builder(bgColor).

        setRange(0f, 100f, 100f).
        setInitialVisibility(true).
        setLineWidth(64f).
        setCapRounded(true).
        build()
        decoView.addSeries(seriesItem)

        val endColor1 = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        val startColor1 = ContextCompat.getColor(applicationContext, R.color.blue2)
        // The gradient ring starts at 0. The event below animates it to the percentage after 250
        // ms, over 2500 ms, and the OvershootInterpolator carries it past the target before it
        // settles.
        val seriesItem2 = SeriesItem.Builder(startColor1,endColor1)
            .setRange(0f, 100f, 0f)
            .setInterpolator(OvershootInterpolator())
            .setLineWidth(64f)
            .setCapRounded(true)
            .build()
        val series1Index = decoView.addSeries(seriesItem2)
        decoView.addEvent(DecoEvent.Builder(percentage)
            .setIndex(series1Index)
            .setDuration(2500)
            .setDelay(250).build())
    }

    /**
     * Draws two rings. Study progress is on the inner ring (inset 70) and live-coach progress is
     * on the outer ring, each over its own grey track. For example, 50 of 200 study points fills
     * 25% and 3 of 4 live points fills 75%.
     */
    private fun multiProgress(studyValue: Int, studyMaxValue: Int, coachValue: Int, coachMaxValue: Int){
        decoView.deleteAll()

        val studyPercent    = (studyValue.toFloat()  / studyMaxValue.toFloat())    * 100f
        val coachPercent    = (coachValue.toFloat()  / coachMaxValue.toFloat())    * 100f

        val bgColor = ContextCompat.getColor(applicationContext, R.color.grey_overlay)
        val seriesItem = SeriesItem.Builder(bgColor).setRange(0f, 100f, 100f)
            .setInitialVisibility(true)
            .setLineWidth(64f)
            .setCapRounded(true)
            .build()
        decoView.addSeries(seriesItem)

        val bgColor1 = ContextCompat.getColor(applicationContext, R.color.grey_overlay)
        val seriesItem1 = SeriesItem.Builder(bgColor1).setRange(0f, 100f, 100f)
            .setInitialVisibility(true)
            .setLineWidth(64f)
            .setInset(PointF(70f, 70f))
            .setCapRounded(true)
            .build()
        decoView.addSeries(seriesItem1)

        val endColor1 = ContextCompat.getColor(applicationContext, R.color.green1)
        val startColor1 = ContextCompat.getColor(applicationContext, R.color.blue1)
        val seriesItem2 = SeriesItem.Builder(startColor1, endColor1)
            .setRange(0f, 100f, 0f)
            .setInterpolator(OvershootInterpolator())
            .setLineWidth(64f)
            .setInset(PointF(70f, 70f))
            .setCapRounded(true)
            .build()
        // addSeries returns the index that the DecoEvent needs to find this series.
        val series1Index = decoView.addSeries(seriesItem2)


        val endColor2 = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        val startColor2 = ContextCompat.getColor(applicationContext, R.color.blue2)
        val seriesItem3 = SeriesItem.Builder(startColor2,endColor2)
            .setRange(0f, 100f, 0f)
            .setInterpolator(OvershootInterpolator())
            .setLineWidth(64f)
            .setCapRounded(true)
            .build()
        val series2Index = decoView.addSeries(seriesItem3)

        // Both events share the same delay and duration, so the two rings fill at the same time.
        decoView.addEvent(DecoEvent.Builder(studyPercent)
            .setIndex(series1Index)
            .setDuration(2500)
            .setDelay(250).build())

        decoView.addEvent(DecoEvent.Builder(coachPercent)
            .setIndex(series2Index)
            .setDuration(2500)
            .setDelay(250).build())
    }

    private fun startScatterAnim(x : Int, y : Int){
        scatterView.start(x, y, 3500, 500, 0, 44)
    }

    /**
     * Called on the UI thread after a successful fetch. It fills the labels, rebuilds both dot
     * rows and then starts the animations.
     */
    fun initContent() {
        textViewCertificationLevel.text = StudyProgress.certificationLevel
        textViewTotalPoints.text = AppUtil.integerToStringNoDecimal(StudyProgress.totalPointsUntilToday) + " pts"

        textViewStudyPoints.text = AppUtil.integerToStringNoDecimal(StudyProgress.studyPointsUntilToday)

        textViewCoachPoints.text = AppUtil.integerToStringNoDecimal(StudyProgress.livePointsUntilToday)

        if (StudyProgress.upcomingCoachSessions == "") {
            textViewUpcomingSession.text = resources.getString(R.string.no_upcoming_session)
        }
        else {
            textViewUpcomingSession.text = StudyProgress.upcomingCoachSessions
        }

        // Removing the old dots keeps a repeated load from adding the same dots again.
        studyDotContainer1.removeAllViews()
        studyDotContainer2.removeAllViews()
        coachDotContainer1.removeAllViews()
        coachDotContainer2.removeAllViews()

        var count1 = 0
        var count2 = 0

        // One LayoutParams object is shared by every dot ImageView created below.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        val masteryTestJSONArray = StudyProgress.masteryTestList
        if (masteryTestJSONArray.size > 0) {
            for (i in 0 until masteryTestJSONArray.size) {
                val iv = ImageView(this)
                iv.layoutParams = params
                iv.setPadding(10, 10, 10, 10)
                // The status picks the dot's image; a status outside the four known values leaves
                // the dot without an image, but it is still added and takes up its padded space.
                setDotType(iv, masteryTestJSONArray[i].status!!)

                if (count1 < MAX_DOT_PER_ROW) {
                    studyDotContainer1.addView(iv)
                } else {
                    studyDotContainer2.addView(iv)
                }
                count1 += 1
            }
        }

        // SESSION

        val sessionJSONArray = StudyProgress.sessionList
        // Live sessions fill the coach rows the same way, with their own counter, so their
        // seven-per-row split does not depend on the mastery-test count.
        if (sessionJSONArray.size > 0) {
            for (i in 0 until sessionJSONArray.size) {
                val iv = ImageView(this)
                iv.layoutParams = params
                iv.setPadding(10, 10, 10, 10)
                setDotType(iv, sessionJSONArray[i].status!!)
                if (count2 < MAX_DOT_PER_ROW) {
                    coachDotContainer1.addView(iv)
                } else {
                    coachDotContainer2.addView(iv)
                }
                count2 += 1
            }
        }

        startAnim()
    }

    private fun getStudyProgressListener(): StudyProgressListener = object
        : StudyProgressListener {

        override fun onGetStudyProgressStart() {
            loadingDialog.show()
        }

        override fun onGetStudyProgressFailure(message: String) {
            loadingDialog.dismiss()
            // The error toast is posted with runOnUiThread, and the failure message stays on
            // screen for the long duration.
            runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
        }

        override fun onGetStudyProgressSuccess() {
            loadingDialog.dismiss()
            runOnUiThread { initContent() }
        }
    }

    private fun getStoreListListener() = object : StoreListListener {
        override fun onStart() {
            Log.d("XXXStore","Start")
            loadingDialog.show()
        }
        override fun onFailure(message: String) {
            Log.d("XXXStore","Fail")
            loadingDialog.dismiss()
            runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
        }
        // Shows the store list in appUpdateDialog with the returned version name; the third
        // argument is passed as true.
        override fun onSuccess(versionName: String, storeList: ArrayList<Store>) {
            Log.d("XXXStore","Success--"+storeList.size)
            loadingDialog.dismiss()
            runOnUiThread { appUpdateDialog.show(versionName, storeList, true) }
        }
    }

    /**
     * Matches the status exactly and case-sensitively; any other string leaves the ImageView
     * unchanged.
     */
    private fun setDotType(imageView: ImageView, status: String) {
        when (status) {
            "failed" -> {
                imageView.setImageResource(R.drawable.progressfail)
            }
            "passed" -> {
                imageView.setImageResource(R.drawable.ic_progresscoach)
            }
            "open" -> {
                imageView.setImageResource(R.drawable.progressopen)
            }
            "locked" -> {
                imageView.setImageResource(R.drawable.progressoff)
            }
        }
    }
}
