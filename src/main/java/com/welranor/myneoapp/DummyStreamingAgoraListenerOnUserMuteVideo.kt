/*
 * A singleton Runnable whose run does nothing when a remote user's video mute state changes.
 */
package com.welranor.myneoapp

object DummyStreamingAgoraListenerOnUserMuteVideo : Runnable {
    override fun run() {


    }
}
