/*
 * Holds a change-password reply's errors, message and status, each defaulting to empty.
 */
package com.welranor.myneoapp.model

data class ChangePasswordResponse(
        var errors: String = "",
        var message: String = "",
        var status: String = "")
