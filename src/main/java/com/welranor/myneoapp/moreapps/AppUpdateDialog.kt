/*
 * Shows a non-cancelable update prompt whose Update button leads to one of three sources picked by
 * checkStore: the "neo" store entry, downloaded and installed through ApkInstaller, for
 * China-region sessions; the Play Store link for other regions; or the Amazon app store on
 * Amazon-brand devices. Callers set isForceUpdate and then call show(versionName, storeList,
 * isDownloadApp). That call fills the title, button text and message and wires the Update listener
 * before calling Dialog.show(). The first show triggers onCreate, which reads isForceUpdate to
 * decide whether Cancel dismisses the dialog or ends the process. In forced mode the Update
 * actions leave the dialog open.
 */
package com.welranor.myneoapp.moreapps

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.util.ApkInstaller
import com.welranor.myneoapp.util.SessionManager
import java.util.ArrayList
import kotlin.system.exitProcess

class AppUpdateDialog(context: Context) : Dialog(context) {

    private val session = SessionManager(context)
    private val appUpdateDialogLayout = LayoutInflater.from(context).inflate(R.layout.layout_list_store_dialog, null)
    private val imageView = appUpdateDialogLayout.findViewById<ImageView>(R.id.imageStore)
    private val buttonCancel = appUpdateDialogLayout.findViewById<Button>(R.id.buttonCancel)
    private val buttonUpdate = appUpdateDialogLayout.findViewById<Button>(R.id.buttonUpdate)
    /**
     * Read in onCreate and in the Update listeners; onCreate runs on the first show, so this must
     * be set before the first show call to change the Cancel button.
     */
    var isForceUpdate = false
    private val apkInstaller = ApkInstaller(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(appUpdateDialogLayout)

        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setWindowAnimations(android.R.style.Animation_Dialog)
        // With back-press and outside-touch cancelling turned off, the two buttons are the only
        // way to leave the dialog.
        setCancelable(false)

        // In forced mode Cancel ends the whole process with status 0 instead of closing the
        // dialog.
        if (isForceUpdate) {
            buttonCancel.text = "Exit"
            buttonCancel.setOnClickListener { exitProcess(0) }
        } else {
            buttonCancel.setOnClickListener { dismiss() }
        }

    }

    /**
     * versionName fills the placeholder in the chosen message string, and isDownloadApp switches
     * the title and button between download/install and select-store/update wording. Each call
     * replaces the Update listener.
     */
    fun show(versionName : String, storeList: ArrayList<Store>, isDownloadApp: Boolean) {
        val textViewTitle = appUpdateDialogLayout.findViewById<TextView>(R.id.textViewTitle)
        val textViewMessage = appUpdateDialogLayout.findViewById<TextView>(R.id.textViewMessage)

        textViewTitle.text = context.getString(if (isDownloadApp) R.string.download_app else R.string.select_store)
        buttonUpdate.text = context.getString(if (isDownloadApp) R.string.install else R.string.update)

        // checkStore returns only "china", "global" or "amazon", so exactly one branch runs.
        when (checkStore()) {
            "china" -> {
                // The name match ignores case; if no entry matches, store is null and tapping
                // Update does nothing, leaving the dialog open.
                val store = storeList.find { it.name.equals("neo", ignoreCase = true) }
                textViewMessage.text = String.format(context.getString(R.string.info_update), versionName)
                buttonUpdate.setOnClickListener {
                    store?.link?.let {
                        apkInstaller.downloadAndInstall(it)
                        if(!isForceUpdate) { dismiss() }
                    }
                }
            }
            "global" -> {
                val store = storeList.find { it.name.equals("playstore", ignoreCase = true) }
                textViewMessage.text = String.format(context.getString(R.string.info_play_store_update), versionName)
                buttonUpdate.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store?.link))); if(!isForceUpdate) { dismiss() } }
            }
            "amazon" -> {
                val store = storeList.find { it.name.equals("amazon", ignoreCase = true) }
                textViewMessage.text = String.format(context.getString(R.string.info_amazon_update), versionName)
                buttonUpdate.setOnClickListener {
                    // Tries the Amazon app store scheme for this app's own package first; if no
                    // activity handles it, falls back to the listed amazon link.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("amzn://apps/android?p=" + context.packageName)))
                    } catch (anf: ActivityNotFoundException) {
                        context.startActivity(Intent(
                            Intent.ACTION_VIEW, Uri.parse(store?.link)))
                    }
                    if(!isForceUpdate) { dismiss() }
                }
            }
        }

        // On the first call Dialog.show() runs onCreate, which sets the content view and the
        // Cancel handling.
        show()

    }

    // Picks the update source from the device brand and the session's server region.
    private fun checkStore(): String {
        var store = "global"

        // Brand takes precedence over region: brand "Amazon" gives "amazon" whatever the server
        // is; brand "samsung" gives "china" with server "cn" and "global" with server "US".
        if (Build.BRAND.equals("amazon", ignoreCase = true)) {
            store = "amazon"
        } else {
            if (!(session.server.equals("CN", ignoreCase = true) || session.server.equals("CHINA", ignoreCase = true))) {
                store = "global"
            } else {
                store = "china"
            }
        }

        return store
    }
}
