/*
 * On the UI thread, when the first remote video frame is decoded, it hides the quick-tips view.
 * Only while sharingVideoAgora is 0 does it set up the remote video from coachVideoAgora and
 * sharingVideoAgora.
 */
package com.welranor.myneoapp

import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView

class DummyStreamingAgoraListenerOnFirstRemoteVideoDecoded(private val listener: DummyStreamingAgoraListener) : Runnable {
    override fun run() {
        Log.d(listener.streaming.localClassName, "Agora: New User Joined. Uid coach: ${listener.streaming.findViewById<FrameLayout>(R.id.coachVideo)}")
        with(listener.streaming) {
            visibilityView(findViewById<TextView>(R.id.quickTips), false)
     if(listener.streaming.sharingVideoAgora==0)
         setupRemoteVideo(coachVideoAgora, sharingVideoAgora)

        }
    }
}
