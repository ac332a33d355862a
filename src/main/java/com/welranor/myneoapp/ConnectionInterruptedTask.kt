/*
 * A Runnable that shows the streaming screen's reconnection dialog.
 */
package com.welranor.myneoapp

class ConnectionInterruptedTask(private val listener: DummyStreamingAgoraListener) : Runnable {
    override fun run() {
        listener.streaming.showReconnectionDialog(true)
    }
}
