/*
 * Callbacks for a required password change, where success hands back the ChangePasswordResponse.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.ChangePasswordResponse

interface ChangePasswordRequiredListener {
    fun onChangePasswordStart()
    fun onChangePasswordFailed(message : String)
    fun onChangePasswordSuccess(changePasswordResponse: ChangePasswordResponse)
}
