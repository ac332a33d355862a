/*
 * Notifications for stream start, running and finish, plus countdown start, pause and finish.
 */
package com.welranor.myneoapp.listener

interface StreamingListener {
    fun onStreamStarted()
    fun onStreamRunning()
    fun onStreamFinished()
    fun onCountdownStarted()
    fun onCountdownPaused()
    fun onCountdownFinished()
}
