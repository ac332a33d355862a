package com.welranor.myneoapp.util

/**
 * A report sent to Bugsnag only to carry a live session's log and metadata; nothing was thrown.
 */
class LiveLog(message: String) : Throwable(message)
