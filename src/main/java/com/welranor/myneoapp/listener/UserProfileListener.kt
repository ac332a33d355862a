/*
 * Start, failure-with-message and success callbacks for fetching the user profile.
 */
package com.welranor.myneoapp.listener

interface UserProfileListener {
    fun onGetUserProfileStart()
    fun onGetUserProfileFailure(message: String)
    fun onGetUserProfileSuccess()
}
