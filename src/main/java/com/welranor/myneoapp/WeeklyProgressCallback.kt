/*
 * Fills the streaming screen's progress panel once weekly progress has loaded. It reads study
 * values from `StudyProgress` and weekly values from `WeeklyProgress`. It builds "points/goal"
 * strings and percentage strings, then writes them into seven TextViews on the UI thread. On
 * failure, it replaces any current toast with a long error toast.
 */
package com.welranor.myneoapp

import android.util.Log
import android.widget.TextView
import com.welranor.myneoapp.listener.WeeklyProgressListener
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.WeeklyProgress
import com.welranor.myneoapp.util.MessageToast
import java.util.Locale

class WeeklyProgressCallback(private val streaming: DummyStreaming) : WeeklyProgressListener {
    override fun onGetWeeklyProgressStart() {
        Log.d("WeeklyProgress", "Start")
    }

    override fun onGetWeeklyProgressSuccess() {
        Log.d("WeeklyProgress", "Success")

        // View updates must run on the UI thread, because this callback may arrive on another
        // thread.
        streaming.runOnUiThread {
            val studyPoints = StudyProgress.studyPointsUntilToday
            val studyPointsMax = StudyProgress.studyPointsToPass
            val coachingPoints = StudyProgress.livePointsUntilToday
            val coachingPointsMax = StudyProgress.livePointsToPass
            val weeklyTarget = WeeklyProgress.points
            val weeklyTargetMax = WeeklyProgress.points_goal

            // Rounded to two decimals; a fixed locale keeps the text parseable as a float
            val comprehension: Any = if (WeeklyProgress.comprehension != 0.0f) String.format(Locale.US, "%.2f", WeeklyProgress.comprehension).toFloat() else "0"

            val pronunciation: Any = if (WeeklyProgress.pronunciation != 0.0f) String.format(Locale.US, "%.2f", WeeklyProgress.pronunciation).toFloat() else "0"

            val listening: Any = if (WeeklyProgress.listening != 0.0f) String.format(Locale.US, "%.2f", WeeklyProgress.listening).toFloat() else "0"

            val speaking: Any = if (WeeklyProgress.speaking != 0.0f) String.format(Locale.US, "%.2f", WeeklyProgress.speaking).toFloat() else "0"

            // For example, 40 study points out of 100 needed gives "40/100".
            val sPoints = studyPoints.toString() + "/" + studyPointsMax

            val cPoints = coachingPoints.toString() + "/" + coachingPointsMax

            val points = weeklyTarget.toString() + "/" + weeklyTargetMax

            // The text uses Float's own toString, so the two-decimal rounding can drop trailing
            // zeros.
            val comprehensionStr = comprehension.toString() + "%"
            val pronunciationStr = pronunciation.toString() + "%"
            val listeningStr = listening.toString() + "%"
            val speakingStr = speaking.toString() + "%"

            // Each view is looked up on every call, so the layout must contain all seven IDs.
            streaming.findViewById<TextView>(R.id.tvStudyPoints).text = sPoints
            streaming.findViewById<TextView>(R.id.tvCoachingPoints).text = cPoints
            streaming.findViewById<TextView>(R.id.tvWeeklyTarget).text = points
            streaming.findViewById<TextView>(R.id.tvComprehension).text = comprehensionStr
            streaming.findViewById<TextView>(R.id.tvPronunciation).text = pronunciationStr
            streaming.findViewById<TextView>(R.id.tvlistening).text = listeningStr
            streaming.findViewById<TextView>(R.id.tvSpeaking).text = speakingStr
            Log.d(streaming.localClassName, "\nStudy Records:\nStudyPoints: $sPoints,\nCoachingPoints: $cPoints,\nComprehension: $comprehensionStr,\nPronunciation: $pronunciationStr,\nListening: $listeningStr,\nSpeaking: $speakingStr")
        }
    }

    override fun onGetWeeklyProgressFailure(message: String) {
        Log.d("WeeklyProgress", "Failed")
        streaming.runOnUiThread { streaming.messageToast.cancel() }
        // The cancel runnable is handed over first, so it runs before the new error toast is
        // shown.
        streaming.runOnUiThread(
            streaming.messageToast.getMessageToastRunnable(
                message,
                MessageToast.ERROR,
                MessageToast.LONG
            )
        )
    }
}
