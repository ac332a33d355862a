/*
 * Start, failure and success callbacks for the required avatar change step.
 */
package com.welranor.myneoapp.listener

interface ChangeAvatarRequiredListener {
    fun onChangeAvatarRequiredStart()
    fun onChangeAvatarRequiredFailed(message : String)
    fun onChangeAvatarRequiredSuccess()
}
