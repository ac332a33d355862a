/*
 * Start, failure-with-message and success callbacks for updating the avatar.
 */
package com.welranor.myneoapp.listener

interface UpdateAvatarListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess()
}
