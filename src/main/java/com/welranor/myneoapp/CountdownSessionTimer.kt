/*
 * A countdown for a streaming session. On each tick it writes the remaining time as minutes and
 * seconds into `tvTimers`. When the countdown ends, it resets that label to the default timer
 * string and tells `streaming` that the session expired.
 */
package com.welranor.myneoapp

import android.os.CountDownTimer
import android.util.Log
import android.widget.TextView
import java.util.concurrent.TimeUnit

class CountdownSessionTimer(private val streaming: DummyStreaming, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        streaming.findViewById<TextView>(R.id.tvTimers).text = streaming.getString(R.string.timer)

        streaming.sessionExpired()
    }

    override fun onTick(millisUntilFinished: Long) {

        Log.d(streaming.localClassName, "Streaming: millisUntilFinished: ${millisUntilFinished.toInt()}")

        // Whole hours are removed before formatting. For example, 3,725,000 ms gives 62−60 = 2
        // minutes and 3725−3720 = 5 seconds, so the label shows "02:05".
        streaming.findViewById<TextView>(R.id.tvTimers).text = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))

    }
}
