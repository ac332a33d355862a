/*
 * Start, failure-with-message and success callbacks for editing the profile.
 */
package com.welranor.myneoapp.listener

interface EditProfileListener {
    fun onEditProfileStart()
    fun onEditProfileFailure(message: String)
    fun onEditProfileSuccess()
}
