/*
 * Builds one notification in init from a title and body. It cancels itself when tapped and opens
 * SplashScreenActivity. showNotification posts it under the given id only when no running process
 * of this package has foreground importance, and posting again with the same id replaces the
 * earlier one. getBuilder exposes the builder so callers can adjust it before posting.
 */
package com.welranor.myneoapp.util

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.welranor.myneoapp.R
import com.welranor.myneoapp.startup.SplashScreenActivity

class NotificationUtil (private val context: Context, private val id: Int, title: String?, body: String?) {
    /**
     * Assigned in the init block, which runs during construction, so it is set before any method
     * can use it.
     */
    private var builder: NotificationCompat.Builder
    // Only posts the notification while the app is not in the foreground
    fun showNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(!isAppInForeground())
            notificationManager.notify(id, builder.build())
    }

    fun getBuilder() = builder
    private fun isAppInForeground(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // When the process list is null the app counts as not in the foreground, so the
        // notification is posted.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            // Only a process named exactly like the package counts.
            if (appProcess.processName == context.packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    init {
        builder = build(title, body)
    }

    private fun build(title: String?, body: String?): NotificationCompat.Builder {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one PendingIntent,
        // whose extras are updated each time.
        val viewPendingIntent =
            PendingIntent.getActivity(context, 0, Intent(
                context,
                SplashScreenActivity::class.java
            ), PendingIntent.FLAG_UPDATE_CURRENT)
        // The app name string serves as the channel id.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.app_name))
        builder.setAutoCancel(true)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setContentIntent(viewPendingIntent)
        builder.setSmallIcon(R.mipmap.ic_launcher_foreground)
        builder.setLargeIcon(
            BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
        return builder
    }
}
