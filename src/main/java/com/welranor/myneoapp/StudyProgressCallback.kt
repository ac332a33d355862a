/*
 * Logs each stage of a study-progress request. On failure, it cancels the current toast and then
 * shows the error message as a long error toast, with both steps running on the UI thread.
 */
package com.welranor.myneoapp

import android.util.Log
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.util.MessageToast

class StudyProgressCallback(private val streaming: DummyStreaming) : StudyProgressListener {
    override fun onGetStudyProgressStart() {
        Log.d("StudyProgress", "Start")
    }

    override fun onGetStudyProgressSuccess() {
        Log.d("StudyProgress", "Success")
    }

    override fun onGetStudyProgressFailure(message: String) {
        Log.d("StudyProgress", "Failed")
        // Both runnables go through `runOnUiThread` in this order, so the old toast is cancelled
        // before the new one is shown.
        streaming.runOnUiThread { streaming.messageToast.cancel() }
        streaming.runOnUiThread(
            streaming.messageToast.getMessageToastRunnable(
                message,
                MessageToast.ERROR,
                MessageToast.LONG
            )
        )
    }
}
