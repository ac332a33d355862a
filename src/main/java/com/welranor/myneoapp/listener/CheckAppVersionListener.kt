/*
 * Callbacks for checking the app version, where success delivers an AppVersion.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.version.AppVersion

interface CheckAppVersionListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(appVersion: AppVersion)
}
