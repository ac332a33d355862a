/*
 * Start, failure-with-message and success callbacks for fetching study progress.
 */
package com.welranor.myneoapp.listener

interface StudyProgressListener {
    fun onGetStudyProgressStart()
    fun onGetStudyProgressFailure(message: String)
    fun onGetStudyProgressSuccess()
}
