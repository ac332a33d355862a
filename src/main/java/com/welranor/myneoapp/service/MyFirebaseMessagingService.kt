/*
 * Receives push messages and turns each into a local notification through NotificationUtil. When
 * the data map is empty, the title and body come from the notification part; otherwise they come
 * from the data map's keys. New registration tokens are only logged.
 */
package com.welranor.myneoapp.service

import android.util.Log

import com.welranor.myneoapp.util.NotificationUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message:RemoteMessage) {
        if (message.data.isEmpty()){
            Log.d("firebase", "notification received")
            NotificationUtil(this, message.data["badge"]?.toInt() ?: 0, message.notification?.title, message.notification?.body).showNotification()
        } else {
            Log.d("firebase", "data received : ${Gson().toJson(message.data)}")
            // A badge missing from the data defaults to 0; a value that is not a decimal integer
            // makes toInt throw.
            val badge = message.data["badge"]?.toInt() ?: 0
            // A missing key gives a null title or body.
            val title = message.data["title"]
            val body = message.data["body"]
            NotificationUtil(this, badge, title, body).showNotification()
        }
    }
    override fun onNewToken(token:String) {
        super.onNewToken(token)
        Log.d("firebase", "New token received $token")
    }
}
