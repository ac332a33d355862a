/*
 * A UI-thread Runnable that tells the streaming screen its Agora connection was lost.
 */
package com.welranor.myneoapp

class DummyStreamingAgoraListenerOnConnectionLost(private val listener: DummyStreamingAgoraListener) : Runnable {
    override fun run() {
        listener.streaming.onUserConnectionLost()
    }
}
