/*
 * Start, failure-with-message and success callbacks for fetching the user avatar.
 */
package com.welranor.myneoapp.listener

interface UserAvatarListener {
    fun onGetUserAvatarStart()
    fun onGetUserAvatarFailure(message: String)
    fun onGetUserAvatarSuccess()
}
