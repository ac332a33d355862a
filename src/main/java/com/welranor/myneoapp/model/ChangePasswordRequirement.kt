/*
 * Gson maps the new password and its confirmation to snake_case JSON keys.
 */
package com.welranor.myneoapp.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequirement(
    @SerializedName("new_password")
    var newPassword: String,
    @SerializedName("confirm_password")
    var newPasswordConfirm: String)
