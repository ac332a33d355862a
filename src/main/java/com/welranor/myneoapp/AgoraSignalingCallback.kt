/*
 * Handles events from the Agora signaling client and feeds them into the `DummyStreaming` screen.
 * Login success hides the loading dialog. Login failure shows the dialog again, fetches the shared
 * API object from `AGApplication` and registers the signaling listener on it again. Channel
 * messages are decoded on the UI thread and dispatched by their "type" field to the session timer,
 * the chat panel or the screen-sharing video layout. Every handler reads and writes state owned by
 * `streaming`, so that activity must outlive this callback.
 */
package com.welranor.myneoapp

import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.welranor.myneoapp.message.AGApplication
import com.welranor.myneoapp.util.ZoomLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.agora.NativeAgoraAPI

class AgoraSignalingCallback(private val streaming: DummyStreaming): NativeAgoraAPI.CallBack() {
    override fun onLoginSuccess(uid: Int, fd: Int) {
        super.onLoginSuccess(uid, fd)
        Log.d("Agapp", "Agora: onLoginSuccess")

        // The check keeps a dismiss from running when the dialog is already hidden, for example
        // after a repeated success callback.
        if (streaming.loadingDialog.isShowing) {
            streaming.loadingDialog.dismiss()
        }
    }

    override fun onLoginFailed(ecode: Int) {
        super.onLoginFailed(ecode)
        Log.d("Agapp", "Agora: onLoginFailed")
        if (!streaming.loadingDialog.isShowing) {
            streaming.loadingDialog.show()
        }
        // The same instance is stored on `streaming` before listener setup, so later calls use the
        // object that has the listener attached.
        streaming.agoraApiOnlySignal = AGApplication.mInstance.getmAgoraAPI()
        streaming.initAgoraApiSignalingListener(streaming.agoraApiOnlySignal!!)
    }

    override fun onMessageSendError(messageID: String, ecode: Int) {
        // Only logging happens here, so a failed send leaves the screen unchanged.
        streaming.runOnUiThread {
            Log.d("Agapp", "Agora: onMessageSendError. Message: ${messageID} | errorCode: ${ecode}")
        }
    }

    override fun onMessageChannelReceive(channelID: String, account: String, uid: Int, encodedMessage: String) {
        streaming.runOnUiThread {
            // The flag is set for every incoming message, whatever its type, and before parsing,
            // so even a message that fails to parse still marks chat as unread.
            streaming.unreadMessage = true
            try {
                // Channel messages are Base64-encoded JSON
                val decodedMessageBytes: ByteArray = Base64.decode(encodedMessage, Base64.DEFAULT)
                val decodedMessageText = String(decodedMessageBytes, Charsets.UTF_8)
                val jsonElement: JsonElement = JsonParser().parse(decodedMessageText)
                val jsonObject: JsonObject = jsonElement.asJsonObject
                Log.d("Agapp", "Agora: decodedMessage: ${decodedMessageText}, Message: ${encodedMessage}")
                // A missing "type" key gives a null element, and the resulting exception is caught
                // by the handler below, so the message is dropped.
                var type: String = jsonObject["type"].asString
                Log.d("Agora:", "type: ${type}")
                if (type == "timer") {
                    val timerValue = jsonObject["data"].asString
                    // The countdown takes its length from a numeric string, for example "90000".
                    // Text that is not a number throws and ends up in the catch block.
                    streaming.countdownSession(timerValue.toLong())
                }

                if (type == "chat") {
                    var nestedJsonObject = jsonObject.getAsJsonObject("data")
                    val name = nestedJsonObject["name"].asString
                    val message = nestedJsonObject["message"].asString
                    // Only the exact string "false" marks a non-coach. "true", "False" or any
                    // other text is shown as a coach message.
                    val isNotCoach = nestedJsonObject["isCoach"].asString == "false"
                    streaming.showMessage(name, message, !isNotCoach)

                    // The badge appears only while the chat drawer is not on screen, so messages
                    // read in an open drawer do not raise it.
                    if (streaming.unreadMessage && !streaming.findViewById<NavigationView>(R.id.liveChatNavigation).isShown) {
                        streaming.findViewById<ImageView>(R.id.messageNotification)
                                .visibility = View.VISIBLE
                    }
                }

                if (type == "screensharing") {
                    Log.d(streaming.localClassName, "type: ${type}")
                    // An object payload starts sharing with the uid it carries. A plain string
                    // payload can only stop sharing, and any string other than "stop" is ignored.
                    if (jsonObject["data"].isJsonObject) {
                        val data = jsonObject["data"].asJsonObject["uid"].asString
                        Log.d(streaming.localClassName, "data: $data")
                        streaming.sharingVideoAgora = data.toInt()
                        Log.d(streaming.localClassName, "Agora: onMessageChannelReceive.\nuid sharingVideoAgora: ${streaming.sharingVideoAgora}\ndata: $data")
                        // The coach stream and the shared stream are passed together, so the
                        // layout can place both of them.
                        streaming.setupRemoteVideo(streaming.coachVideoAgora, streaming.sharingVideoAgora)
                    }else {
                        val data = jsonObject["data"].asString
                        if (data == "stop") {
                            Log.d(streaming.localClassName, "data: $data")
                            streaming.sharingVideoAgora = 0
                            // The video views are rearranged only when a screen-sharing view
                            // exists. Otherwise, only the uid is reset.
                            if (streaming.svScreenSharing != null) {
                                // Both containers are cleared first because a view can have only
                                // one parent, and `svCoach` may still sit in `coachVideo`.
                                streaming.findViewById<FrameLayout>(R.id.mainVideo).removeAllViews()
                                streaming.findViewById<FrameLayout>(R.id.coachVideo).removeAllViews()
                                // With the overlay flag turned off, the coach view draws as the
                                // main surface instead of on top of another surface.
                                streaming.svCoach!!.setZOrderMediaOverlay(false)
                                streaming.findViewById<FrameLayout>(R.id.mainVideo)
                                    .addView(streaming.svCoach)
                                // Zoom is turned off because the main area again shows the coach
                                // camera rather than shared content.
                                streaming.findViewById<ZoomLayout>(R.id.fZoom).setScalable(false)
                                streaming.findViewById<FrameLayout>(R.id.coachVideo).visibility = View.INVISIBLE
                            }
                        }

                    }

                }
            } catch (e: Exception) {
                // Bad Base64, invalid JSON, missing keys and number parse errors all end up here.
                // The message is then only logged.
                Log.d("Agapp", "Agora: message not handled: ${e.message}")
            }
        }
    }
}
