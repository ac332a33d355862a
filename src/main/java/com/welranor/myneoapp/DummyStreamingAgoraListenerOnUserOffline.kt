/*
 * A UI-thread Runnable that logs a remote user going offline and passes coachVideoAgora to the
 * screen's onRemoteUserOffline.
 */
package com.welranor.myneoapp

import android.util.Log

class DummyStreamingAgoraListenerOnUserOffline(private val listener: DummyStreamingAgoraListener) : Runnable {
    override fun run() {
        Log.d(listener.streaming.localClassName, "Agora: onUserOffline")
        listener.streaming.onRemoteUserOffline(listener.streaming.coachVideoAgora)
    }
}
