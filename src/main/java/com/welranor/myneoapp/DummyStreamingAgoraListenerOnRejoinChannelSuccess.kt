/*
 * A UI-thread Runnable that hides the reconnection dialog after the channel is rejoined.
 */
package com.welranor.myneoapp

class DummyStreamingAgoraListenerOnRejoinChannelSuccess(private val listener: DummyStreamingAgoraListener) : Runnable {
    override fun run() {
        listener.streaming.showReconnectionDialog(false)
    }
}
