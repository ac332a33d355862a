/*
 * Shows the first walkthrough page: a greeting, the user's certification target and an animated
 * ring chart of their points. onCreateView inflates the layout and creates the SessionManager.
 * onViewCreated then finds the DecoView and calls initContent, which needs both to exist.
 * initContent reads UserProfile and StudyProgress and draws one ring or two depending on live
 * access. Each progress method clears the chart, adds grey background tracks, adds coloured series
 * starting at 0, and queues events that animate them to their percentages.
 */
package com.welranor.myneoapp.walkthrough

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.util.SessionManager
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent

class WT1Fragment : Fragment() {
    lateinit var viewRoot: View
    lateinit var m_session: SessionManager
    lateinit var decoView: DecoView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Replaced below by a session built from the inflated view's context; initContent reads
        // the language from whichever assignment ran last.
        m_session = SessionManager(requireContext())
        viewRoot = inflater.inflate(R.layout.layout_walkthrough1, container, false)

        m_session = SessionManager(viewRoot.context)

        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up here rather than in onCreateView because requireView only returns the root
        // once onCreateView has returned it.
        decoView = requireView().findViewById(R.id.progressCoach)
        initContent()
    }

    fun initContent() {
        // --- Set text welcome
        val textViewWelcomeUser = requireView().findViewById<TextView>(R.id.textViewWelcomeUser)
        val profileName = UserProfile.name
        textViewWelcomeUser.text = getString(R.string.welcome) + " " + profileName
        val language = m_session.appLanguage
        // EN and the fallback branch both give "way to, level, certificate", while IN puts the
        // certificate word before the level.
        if (language == "EN") {
            requireView().findViewById<TextView>(R.id.textViewWelcomeCertificationLevel).text =
                resources.getString(R.string.you_are_on_your_way_to) + " " + StudyProgress.certificationLevel + " " + resources.getString(
                    R.string.certificate
                )
        } else if (language == "IN") {
            requireView().findViewById<TextView>(R.id.textViewWelcomeCertificationLevel).text =
                resources.getString(R.string.you_are_on_your_way_to) + " " + resources.getString(R.string.certificate) + " " + StudyProgress.certificationLevel
        } else {
            requireView().findViewById<TextView>(R.id.textViewWelcomeCertificationLevel).text =
                resources.getString(R.string.you_are_on_your_way_to) + " " + StudyProgress.certificationLevel + " " + resources.getString(
                    R.string.certificate
                )
        }

        requireView().findViewById<TextView>(R.id.textViewCertificationLevel).text =
            StudyProgress.certificationLevel
        // Users with live access get two rings, study and live points; everyone else gets a single
        // study ring.
        if (UserProfile.live_access) multiProgress(
            StudyProgress.studyPointsUntilToday,
            StudyProgress.studyPointsToPass,
            StudyProgress.livePointsUntilToday,
            StudyProgress.livePointsToPass
        ) else singleProgress(StudyProgress.studyPointsUntilToday, StudyProgress.studyPointsToPass)
        // Glide ties the avatar load to this fragment's lifecycle.
        Glide.with(this)
            .load(UserProfile.avatar)
            .into(requireView().findViewById<ImageView>(R.id.imageViewProfilePic))
    }

    private fun singleProgress(currentValue: Int, maxValue: Int) {
        // Clearing first stops repeated initContent calls from stacking rings on top of each
        // other.
        decoView.deleteAll()

        //Create background track
        val seriesItem1 = SeriesItem.Builder(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_overlay
            )
        )
            .setRange(0f, 100f, 100f)
            .setInitialVisibility(true)
            .setLineWidth(24f)
            .setCapRounded(true)
            .build()
        // Range 0 to 100 with an initial value of 100 and initial visibility set, so the full grey
        // track shows at once.
        decoView.addSeries(seriesItem1)
        val seriesItem2 = SeriesItem.Builder(
            ContextCompat.getColor(
                requireContext(),
                R.color.blue6
            ), ContextCompat.getColor(requireContext(), R.color.blue5)
        )
            .setRange(
                0f,
                100f,
                0f
            )
            .setInterpolator(OvershootInterpolator()).setLineWidth(24f)
            .setCapRounded(true)
            .build()
        // The index returned by addSeries is how the event below targets this series.
        val series2Index = decoView.addSeries(seriesItem2)

        // Points become a percentage of the pass target: 30 of 120 animates the ring to 25, over
        // 2500 ms after a 250 ms delay.
        val seriesItem1Event =
            DecoEvent.Builder(currentValue.toFloat() / maxValue * 100).setIndex(series2Index)
                .setDuration(2500)
                .setDelay(250)
                .build()
        decoView.addEvent(seriesItem1Event)
    }

    private fun multiProgress(
        studyprogress: Int,
        studyMax: Int,
        coachprogress: Int,
        coachMax: Int
    ) {
        // Both rings use the same 0 to 100 percent scale, for example 45 of 60 live points gives
        // 75.
        decoView.deleteAll()
        val studyPercent = studyprogress.toFloat() / studyMax * 100f
        val coachPercent = coachprogress.toFloat() / coachMax * 100f

        //Create background track
        val seriesItem1 = SeriesItem.Builder(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_overlay
            )
        )
            .setRange(0f, 100f, 100f)
            .setInitialVisibility(true)
            .setLineWidth(24f)
            .setCapRounded(true)
            .build()
        decoView.addSeries(seriesItem1)

        //Create background track
        val seriesItem2 = SeriesItem.Builder(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_overlay
            )
        )
            .setRange(0f, 100f, 100f)
            .setInitialVisibility(true)
            .setLineWidth(24f)
            .setInset(PointF(30f, 30f))
            .setCapRounded(true)
            .build()
        // Inset by 30 on both axes, this second track forms an inner ring inside the first track.
        decoView.addSeries(seriesItem2)

        //Series 1
        val seriesItem3 = SeriesItem.Builder(
            ContextCompat.getColor(requireContext(), R.color.blue6),
            ContextCompat.getColor(requireContext(), R.color.blue5)
        )
            .setRange(
                0f,
                100f,
                0f
            )
            .setInterpolator(OvershootInterpolator())
            .setLineWidth(24f)
            .setInset(PointF(30f, 30f))
            .setCapRounded(true)
            .build()
        // The study series shares the 30 inset, so it fills the inner track; the live series below
        // has no inset and fills the outer one.
        val series3Index = decoView.addSeries(seriesItem3)

        //Series2
        val seriesItem4 = SeriesItem.Builder(
            ContextCompat.getColor(requireContext(), R.color.yellow3),
            ContextCompat.getColor(requireContext(), R.color.yellow2)
        )
            .setRange(
                0f,
                100f,
                0f
            )
            .setInterpolator(OvershootInterpolator())
            .setLineWidth(24f)
            .setCapRounded(true)
            .build()
        val series4Index = decoView.addSeries(seriesItem4)

        // Both events have the same delay and duration, so the two rings animate together.
        decoView.addEvent(
            DecoEvent.Builder(studyPercent)
                .setIndex(series3Index).setDuration(2500).setDelay(250).build()
        )
        decoView.addEvent(
            DecoEvent.Builder(coachPercent)
                .setIndex(series4Index).setDuration(2500).setDelay(250).build()
        )
    }
}
