/*
 * Receives Agora RTC engine callbacks for a DummyStreaming screen and logs most of them. It
 * forwards most of them to that screen through runOnUiThread, each wrapped in a small Runnable
 * class that holds this listener and reads its streaming field when it runs. A successful channel
 * join instead dismisses the screen's loading dialog directly.
 */
package com.welranor.myneoapp

import android.util.Log
import io.agora.rtc.IRtcEngineEventHandler

class DummyStreamingAgoraListener(var streaming: DummyStreaming) : IRtcEngineEventHandler() {

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        streaming.runOnUiThread(DummyStreamingAgoraListenerOnFirstRemoteVideoDecoded(this))
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        Log.d(streaming.localClassName, "Agora: onJoinChannelSuccess. Channel: $channel, appId: ${streaming.appId}")
        streaming.loadingDialog.dismiss()
    }

    override fun onConnectionInterrupted() {
        Log.d(streaming.localClassName, "Agora: onConnectionInterrupted")
        streaming.runOnUiThread(ConnectionInterruptedTask(this))
    }

    override fun onConnectionLost() {
        Log.d(streaming.localClassName, "Agora: onConnectionLost")
        streaming.runOnUiThread(DummyStreamingAgoraListenerOnConnectionLost(this))
    }

    override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        Log.d(streaming.localClassName, "Agora: onRejoinChannelSuccess")
        streaming.runOnUiThread(DummyStreamingAgoraListenerOnRejoinChannelSuccess(this))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        streaming.runOnUiThread(DummyStreamingAgoraListenerOnUserOffline(this))
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        Log.d(streaming.localClassName, "Agora: onUserMuteVideo")
        // Passes the shared singleton object, so no listener reference is handed over here.
        streaming.runOnUiThread(DummyStreamingAgoraListenerOnUserMuteVideo)
    }

}
