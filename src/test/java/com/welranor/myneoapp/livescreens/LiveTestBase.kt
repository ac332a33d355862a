package com.welranor.myneoapp.livescreens

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Stream
import com.welranor.myneoapp.R
import com.welranor.myneoapp.start.StartTestBase
import com.welranor.myneoapp.startup.SplashScreenActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The live screens' tests: the live deep link, the coach's side played through the SDK listeners the app set. */
abstract class LiveTestBase : StartTestBase() {

    fun grantCameraAndMicrophone() =
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE)

    /** The camera and microphone prompt answered with Deny, as the live screens ask for them. */
    fun Activity.denyCameraAndMicrophone() = onRequestPermissionsResult(123, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED))

    /** The live screen's intent as the splash screen hands it on from the portal's live link (its SSO token signs Anna in). */
    fun liveLink(screen: Class<*>, query: String): Intent {
        val link = "https://portal.example/?sso_token=sso-anna-1&email=anna%40example.com&sso_country=GL&action=live&" +
                "coachname=Coach%20Kim&studentname=Anna&$query"
        val intent = Intent(app, SplashScreenActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return nextStarted(Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()).setClass(app, screen)
    }

    /** The stand-in SDK's objects a remote side would bring (their constructors are the SDK's own). */
    fun stream(name: String, screen: Boolean = false): Stream =
        make(name, if (screen) Stream.StreamVideoType.StreamVideoTypeScreen else Stream.StreamVideoType.StreamVideoTypeCamera)
    fun coachConnection(): Connection = make("coach-connection")
    fun opentokError(message: String): OpentokError = make(message)

    inline fun <reified T> make(vararg args: Any?): T =
        T::class.java.declaredConstructors.first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args) as T

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String, cls: Class<*> = javaClass): T =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The chat bubbles on screen, "name: text". */
    fun Activity.bubbles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.messageList)
        val exactly = android.view.View.MeasureSpec.EXACTLY
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, exactly), android.view.View.MeasureSpec.makeMeasureSpec(2000, exactly))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            val coach = it.findViewById<TextView>(R.id.messageLeft).text.toString()
            if (it.findViewById<android.view.View>(R.id.layoutLeft).visibility == android.view.View.VISIBLE)
                "${it.findViewById<TextView>(R.id.tvCoachName).text}: $coach"
            else "${it.findViewById<TextView>(R.id.tvSelfName).text}: ${it.findViewById<TextView>(R.id.messageRight).text}"
        }
    }

    fun Activity.sendChat(text: String) {
        findViewById<android.view.View>(R.id.btnChat).performClick()
        findViewById<TextView>(R.id.etTypeMessage).text = text
        findViewById<android.view.View>(R.id.btnSend).performClick()
    }

    /** Ends the chat drawer's slide, which Robolectric does not draw, so the chat is shown as on a device. */
    fun Activity.chatSlidIn() {
        findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.liveChatDrawer).openDrawer(findViewById<android.view.View>(R.id.liveChatNavigation), false)
        idle()
    }

    fun base64(json: String): String = android.util.Base64.encodeToString(json.toByteArray(), android.util.Base64.DEFAULT)
    fun chatJson(name: String, text: String, isCoach: Boolean) =
        """{"type":"chat","data":{"name":"$name","message":"$text","isCoach":$isCoach}}"""

    fun idle(seconds: Long = 0) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(seconds * 1000 + 50))

    fun attendance(): com.google.gson.JsonArray? =
        server.data().getAsJsonArray("accounts")[0].asJsonObject.getAsJsonArray("attendance")

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
    fun Dialog.message(): String? = findViewById<TextView>(android.R.id.message)?.text?.toString()
    fun Dialog.click(which: Int) { (this as androidx.appcompat.app.AlertDialog).getButton(which).performClick(); idle() }
}
