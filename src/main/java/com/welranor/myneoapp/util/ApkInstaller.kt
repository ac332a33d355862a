/*
 * Downloads an APK from a URL through the system DownloadManager into a fixed cache file, then
 * hands it to ApkInstallActivity for installing. downloadAndInstall registers a completion
 * receiver, enqueues the download and records its id. The inner receiver shares that id and the
 * destination file with the outer class. When the matching completion broadcast arrives, the
 * receiver checks the file, launches the install screen with a FileProvider URI and unregisters
 * itself.
 */
package com.welranor.myneoapp.util

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast

import androidx.core.content.FileProvider

import com.welranor.myneoapp.ApkInstallActivity

import java.io.File

class ApkInstaller(private val context: Context) {
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val file = AppUtil.createFileApk(context)
    /**
     * Only the most recent enqueue's id is kept, so after a second call the receiver ignores the
     * first download's completion.
     */
    private var downloadId: Long = 0
    private val downloadReceiver: DownloadCompletionReceiver = DownloadCompletionReceiver()

    fun downloadAndInstall(url: String) {
        // Registered before enqueueing so that a fast completion broadcast is not missed.
        downloadReceiver.register()
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setTitle("Downloading APK")
            .setMimeType("application/vnd.android.package-archive")
            .setDestinationUri(Uri.fromFile(file))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        downloadId = downloadManager.enqueue(request)
    }

    private inner class DownloadCompletionReceiver : BroadcastReceiver() {
        private var isRegistered = false
        fun register() {
            // The flag makes register and unregister idempotent, since unregisterReceiver throws
            // for a receiver that is not registered.
            if (isRegistered) return
            isRegistered = true
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            context.registerReceiver(this, filter)
        }

        fun unregister() {
            if (!isRegistered) return
            isRegistered = false
            context.unregisterReceiver(this)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // A null intent gives a null id and a missing extra gives -1, so neither matches.
            // Broadcasts for other downloads are ignored and leave the receiver registered.
            if (downloadId == id) {
                if (file.exists()) {
                    Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show()
                    installApk(downloadId)
                } else {
                    Toast.makeText(context, "Download Failed or Canceled", Toast.LENGTH_SHORT).show()
                }
                unregister()
            }
        }

        private fun installApk(downloadId: Long) {
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                AppUtil.createFileApk(context)
            )
            // NEW_TASK is needed to start an activity from a context that may not be an activity,
            // and the read grant lets that activity open the content URI.
            context.startActivity(
                Intent(context, ApkInstallActivity::class.java)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
