/*
 * Hands a downloaded package to the system installer and cleans up afterwards. onCreate reads the
 * download id, then forwards the incoming intent's data and type in an ACTION_INSTALL_PACKAGE
 * intent that asks for a result. onActivityResult reports success or failure, deletes the file and
 * the DownloadManager entry, then finishes. If the installer cannot be started, the same cleanup
 * runs at once and the activity closes.
 */
package com.welranor.myneoapp

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.welranor.myneoapp.util.AppUtil

class ApkInstallActivity : Activity() {

    private var downloadId: Long = 0
    private lateinit var downloadManager : DownloadManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields 0, and that id is still passed to DownloadManager.remove during
        // cleanup.
        downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(
                    intent.data,
                    intent.type)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            startActivityForResult(installIntent, INSTALL_REQUEST_CODE)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            deleteDownload(downloadId)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == INSTALL_REQUEST_CODE) {
            checkInstallationResult(resultCode)
        }

        // finish runs for any request code, so the activity never stays open after a result comes
        // back.
        finish()
    }

    private fun checkInstallationResult(resultCode: Int) {

        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, "Installation success", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Installation failed", Toast.LENGTH_SHORT).show()
        }

        deleteDownload(downloadId)
    }

    private fun deleteDownload(downloadId: Long) {

        //delete file
        AppUtil.deleteFileApk(this)

        //remove download manager
        downloadManager.remove(downloadId)

    }


    companion object {
        private const val INSTALL_REQUEST_CODE = 500
    }
}
