/*
 * Start, failure-with-message and success callbacks for a password change.
 */
package com.welranor.myneoapp.listener

interface ChangePasswordListener {
    fun onChangePasswordStart()
    fun onChangePasswordFailure(message: String)
    fun onChangePasswordSuccess()
}
