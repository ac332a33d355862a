/*
 * Callbacks reporting start, failure message and success type for sending attendance.
 */
package com.welranor.myneoapp.listener

interface AttendanceListener {
    fun onSendAttendanceStart()
    fun onSendAttendanceFailure(message: String)
    fun onSendAttendanceSuccess(type : String)
}
