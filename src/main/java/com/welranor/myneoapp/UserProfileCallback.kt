/*
 * Receives user-profile results for the streaming screen. Only failure has a visible effect: any
 * current toast is cancelled, and the message is shown as a long error toast on the UI thread.
 */
package com.welranor.myneoapp

import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.util.MessageToast

class UserProfileCallback (private val streaming: DummyStreaming): UserProfileListener {
    override fun onGetUserProfileFailure(message: String) {
        streaming.runOnUiThread { streaming.messageToast.cancel() }
        streaming.runOnUiThread(
            streaming.messageToast.getMessageToastRunnable(
                message,
                MessageToast.ERROR,
                MessageToast.LONG
            )
        )
    }

    /**
     * The start and success callbacks do nothing here.
     */
    override fun onGetUserProfileSuccess() {

    }

    override fun onGetUserProfileStart() {

    }
}
