/*
 * Callbacks for fetching the Apps list that LaunchAppsActivity filters and shows.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Apps

import java.util.ArrayList

interface LaunchAppsListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(appsList: ArrayList<Apps>)
}
