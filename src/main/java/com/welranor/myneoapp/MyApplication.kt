/*
 * Starts Bugsnag error reporting when the application is created, after MultiDexApplication's own
 * setup.
 */
package com.welranor.myneoapp

import androidx.multidex.MultiDexApplication
import com.bugsnag.android.Bugsnag

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Bugsnag.start(this)
    }
}
