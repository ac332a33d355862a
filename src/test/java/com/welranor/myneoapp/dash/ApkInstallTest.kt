/*
 * Runs ApkInstallActivity under Robolectric once for each installer outcome and requires the same
 * cleanup either way. install() enqueues a download, writes a one-byte APK where
 * AppUtil.createFileApk points, and starts the activity with a content URI and that download's id.
 * It then answers the activity's install request with the given result code. The two tests differ
 * only in that code and in the toast text they expect.
 */
package com.welranor.myneoapp.dash

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import com.welranor.myneoapp.ApkInstallActivity
import com.welranor.myneoapp.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ApkInstallActivity hands the downloaded APK to the package installer, then removes the file and the download. */
@RunWith(RobolectricTestRunner::class)
class ApkInstallTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The download and the file must both exist before the activity starts, since the closing
     * asserts require both to be gone.
     */
    private fun install(result: Int) {
        val downloads = app.getSystemService(DownloadManager::class.java)
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse("https://cn.example/myneo.apk")))
        val apk = AppUtil.createFileApk(app).apply { writeBytes(byteArrayOf(1)) }
        val uri = Uri.parse("content://com.welranor.myneoapp.provider/apk/MyNeo.apk")
        val activity = Robolectric.buildActivity(ApkInstallActivity::class.java,
                Intent(app, ApkInstallActivity::class.java).setDataAndType(uri, "application/vnd.android.package-archive")
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)).setup().get()
        // This is null unless the activity started the installer for a result, and the next line
        // would then throw.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, request.intent.action)
        assertEquals(uri, request.intent.data)
        // Delivers the result code as the installer's answer, so RESULT_CANCELED exercises the
        // failure branch.
        shadowOf(activity).receiveResult(request.intent, result, null)
        assertTrue(activity.isFinishing)
        assertFalse(apk.exists())
        // A request count of 0 shows that the id passed in EXTRA_DOWNLOAD_ID is the download that
        // was removed.
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    @Test
    fun successfulInstallIsReportedAndCleanedUp() {
        install(Activity.RESULT_OK)
        assertEquals("Installation success", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledInstallIsReportedAsFailed() {
        install(Activity.RESULT_CANCELED)
        assertEquals("Installation failed", ShadowToast.getTextOfLatestToast())
    }
}
