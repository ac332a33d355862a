/*
 * Calls MyFirebaseMessagingService.onMessageReceived directly with hand-built data messages, then
 * reads the posted notifications back from Robolectric's NotificationManager shadow.
 * setAppImportance sets the process list the service can see. @Before puts every test in the
 * background, and a test can switch to the foreground before it sends.
 */
package com.welranor.myneoapp.dash

import android.app.ActivityManager
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.welranor.myneoapp.service.MyFirebaseMessagingService
import com.welranor.myneoapp.startup.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push message reaching MyFirebaseMessagingService posts a notification that opens the splash screen. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every notification the service posts is recorded on this shadow and can be looked up by id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).get()

    /**
     * Replaces the whole running-process list with one entry for this package, so a lookup of this
     * app's process in ActivityManager finds exactly this importance.
     */
    private fun setAppImportance(importance: Int) {
        val process = ActivityManager.RunningAppProcessInfo().apply { processName = app.packageName; this.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    @Before
    fun inBackground() = setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)

    @Test
    fun dataMessagePostsANotificationThatOpensTheSplash() {
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("badge", "7")
                .addData("title", "Live class").addData("body", "Starts in 10 minutes").build())
        // The notification is looked up under id 7, the value sent as badge, so the badge field is
        // expected to become the notification id.
        val notification = notifications.getNotification(7)
        assertEquals("Live class", shadowOf(notification).contentTitle)
        assertEquals("Starts in 10 minutes", shadowOf(notification).contentText)
        // savedIntent is the Intent the PendingIntent wraps; its component tells which screen a
        // tap opens.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashScreenActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun nothingIsPostedWhileTheAppIsInTheForeground() {
        // Overrides the background importance from @Before for this test only.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "Hi").build())
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
