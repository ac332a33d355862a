/*
 * Shows the user's certification progress and certificates. onCreate plays a Lottie animation up
 * to the frame that matches the current level and percentage from StudyProgress, and wires a
 * button that fetches the certificate list into a Balloon popup. The network callbacks switch the
 * popup between its loading, empty and list panels, and dismissing the popup cancels the request.
 * The balloon is built in onCreate before any tap or callback can reach it.
 */
package com.welranor.myneoapp.certifications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.CertificatesListener
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.skydoves.balloon.ArrowConstraints
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.OnBalloonDismissListener
import kotlinx.android.synthetic.main.activity_certifications.*
import java.util.ArrayList

class CertificationsActivity : AppCompatActivity() {

    /**
     * These are read once when the activity instance is created; later changes to StudyProgress do
     * not update them.
     */
    private val certificationLevel = StudyProgress.certificationLevel
    private val percentagePoints = StudyProgress.percentagePoints
    private val certificationPlan = StudyProgress.certificationPlan

    /**
     * Maps a level and percentage to a frame of neo_pro.json. Each level has its own start frame
     * and span, and integer math truncates. Example: A1 at 50% gives 50*16/100 + 10 = 18, and C1
     * at 100% gives 118. Unknown names, including Pre A1, return 0.
     */
    private fun getFrameNeoPro(certName: String,percentage: Int): Int {

        return when(certName){

            "A1" -> {
                (percentage * 16/100) + 10
            }

            "A2"-> {
                (percentage * 21/100 + 31)
            }

            "B1"-> {
                (percentage * 21/100 + 56)
            }

            "B2"-> {
                (percentage * 21/100 + 81)
            }

            "C1"-> {
                (percentage * 13/100 + 105)
            }
            else -> 0
        }
    }

    /**
     * In neo_pre_plus.json each level owns 120 frames, starting at 1, 121, 241 and so on in the
     * order Pre A1, A1, A1+, A2, A2+ up to C1-Bridge at 1201. percentage*119/100 places the frame
     * inside that block. Example: A2 at 40% gives 361 + 47 = 408; A1 at 100% gives 240, the
     * block's last frame. Unknown names return 0.
     */
    private fun getFrameNeoPrePlus(certName: String,percentage: Int): Int {

        return when(certName){

            "Pre A1" -> {
               1 + (percentage * 119/100)
            }
            "A1" -> {
                121 + (percentage * 119/100)
            }

            "A2"-> {
                361 + (percentage * 119/100)
            }

            "B1"-> {
                601 + (percentage * 119/100)
            }

            "B2"-> {
                841 + (percentage * 119/100)
            }

            "C1"-> {
                1081 + (percentage * 119/100)
            }

            "A1+" -> {
                241 + (percentage * 119/100)
            }

            "A2+" -> {
                481 + (percentage * 119/100)
            }

            "B1+" -> {
                721 + (percentage * 119/100)
            }

            "B2+" -> {
                961 + (percentage * 119/100)
            }

            "C1-Bridge" -> {
               1201 + (percentage * 119/100)
            }


            else -> 0
        }


    }

    private lateinit var networkManager: NetworkManager
    private lateinit var messageToast: MessageToast
    private lateinit var balloon: Balloon

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certifications)

        // initManager has to run before initBalloon, whose click handler and dismiss listener use
        // networkManager.
        initManager()
        initCertificationStatus()
        initListener()
        initBalloon()
    }

    private fun initManager() {
        networkManager = NetworkManager(this, getCertificatesListener())
        messageToast = MessageToast(this)
    }

    private fun initListener() {
        buttonBack.setOnClickListener {
            finish()
        }
    }

    private fun initBalloon() {
        // The handler is set before balloon is built but runs only on a later tap, when the
        // lateinit is set; while the popup is showing, taps start no new fetch.
        buttonCertification.setOnClickListener {
            if (!balloon.isShowing) {
                networkManager.getCertificateList()
            }
        }

        balloon = Balloon.Builder(this).apply {
                setArrowSize(15)
                setWidthRatio(1.0f)
                setArrowPosition(0.8f)
                setCornerRadius(8f)
                setMarginLeft(10)
                setMarginRight(10)
                setLayout(R.layout.layout_certificates_popup)
                setBackgroundColorResource(R.color.white1)
                setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                setLifecycleOwner(lifecycleOwner)
                setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                setArrowOrientation(ArrowOrientation.TOP)
                setOnBalloonDismissListener(getBalloonDismissListener())
        }.build()

    }


    private fun initCertificationStatus() {
        // start animation
        var currentFrame = 0
        Log.d("fra","cert plan $certificationPlan | level $certificationLevel | percentage $percentagePoints")

        if(certificationPlan == "neop_plus" || certificationPlan == "neo_prep_plus" ){
            lottieLayout.setAnimation("neo_pre_plus.json")
            currentFrame = getFrameNeoPrePlus(certificationLevel,percentagePoints.toDouble().toInt())
        } else {
            lottieLayout.setAnimation("neo_pro.json")
            currentFrame = getFrameNeoPro(certificationLevel,percentagePoints.toDouble().toInt())
        }
        Log.d("fra","current frame $currentFrame")
        // Playback stops at the computed frame, so the animation ends at the user's progress.
        lottieLayout?.setMaxFrame(currentFrame)
        lottieLayout?.playAnimation()
    }

    /**
     * Dismissing the popup cancels the certificate request unless networkManager already reports
     * it as canceled.
     */
    private fun getBalloonDismissListener(): OnBalloonDismissListener {
        return OnBalloonDismissListener {
            if (!networkManager.isCanceled) {
                networkManager.cancel()
            }
        }
    }

    private fun getCertificatesListener(): CertificatesListener {
        return object : CertificatesListener {
            /**
             * Resets the popup to its loading panel and shows it below the button before any
             * result arrives.
             */
            override fun onStart() {
                Log.d("getCertificate", "start")
                balloon.getContentView().findViewById<LinearLayout>(R.id.certificate_container).visibility = View.GONE
                balloon.getContentView().findViewById<LinearLayout>(R.id.empty_list).visibility = View.GONE
                balloon.getContentView().findViewById<LinearLayout>(R.id.loading_container).visibility = View.VISIBLE
                balloon.showAlignBottom(buttonCertification)
            }

            override fun onFailure(message: String) {
                Log.d("getCertificate", "failed")
                runOnUiThread {
                    balloon.dismiss()
                    runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG))
                }
            }

            override fun onSuccess(certificateList: ArrayList<Certificate>) {
                Log.d("getCertificate", "success")
                runOnUiThread {
                    balloon.getContentView().findViewById<LinearLayout>(R.id.loading_container).visibility = View.GONE

                    if (certificateList.isEmpty()) {
                        balloon.getContentView().findViewById<LinearLayout>(R.id.empty_list).visibility = View.VISIBLE
                    } else {
                        balloon.getContentView().findViewById<LinearLayout>(R.id.certificate_container).visibility = View.VISIBLE

                        val viewCertificate = balloon.getContentView().findViewById<RecyclerView>(R.id.certificate_list)
                        viewCertificate.setHasFixedSize(true)
                        // The popup's RecyclerView is reused on every open, so the divider is
                        // added only when none exists; otherwise each open would add another one.
                        if (viewCertificate.itemDecorationCount == 0) viewCertificate.addItemDecoration(CustomDivider(viewCertificate.context))

                        val linearLayoutManager = LinearLayoutManager(this@CertificationsActivity)
                        viewCertificate.layoutManager = linearLayoutManager
                        // Tapping a certificate opens its PDF URL through a chooser started with
                        // FLAG_ACTIVITY_NEW_TASK.
                        val adapter = CertificationsAdapter(certificateList) {

                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(Uri.parse(it.downloadUrl.pdf), "application/pdf")
                            val newIntent = Intent.createChooser(intent, "Please choose to open Certificate")
                            newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(newIntent)
                        }

                        viewCertificate.adapter = adapter

                        // More than ten certificates fix the container's height at 1000 px and set
                        // its width to 0.
                        if (certificateList.size > 10) {
                            balloon.getContentView().findViewById<LinearLayout>(R.id.certificate_container).layoutParams.apply {
                                width = 0
                                height = 1000
                                balloon.getContentView().findViewById<LinearLayout>(R.id.certificate_container).layoutParams = this
                            }
                        }
                    }

                    // The content is measured without constraints and update re-anchors the
                    // balloon to the button, so the popup resizes from the loading panel to the
                    // new content.
                    balloon.getContentView().rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

                    balloon.update(buttonCertification)
                }
            }
        }
    }
}
