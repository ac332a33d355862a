package com.welranor.myneoapp

class ConnectionInterruptedTask(private val listener: AgoraConnectionCallback) : Runnable {
    override fun run() {
        listener.streaming.showReconnectionDialog(true)
    }
}
