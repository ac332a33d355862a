/*
 * Start, failure-with-message and success callbacks for a login attempt.
 */
package com.welranor.myneoapp.listener

interface LoginListener {
    fun onLoginStart()
    fun onLoginFailure(message: String)
    fun onLoginSuccess()
}
