/*
 * Callbacks for a forgot-password request, where success returns a message and an email.
 */
package com.welranor.myneoapp.listener

interface ForgotPasswordListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(message: String, email : String)
}
