/*
 * Start, failure-with-message and success callbacks for fetching weekly progress.
 */
package com.welranor.myneoapp.listener

interface WeeklyProgressListener {
    fun onGetWeeklyProgressStart()
    fun onGetWeeklyProgressFailure(message: String)
    fun onGetWeeklyProgressSuccess()
}
