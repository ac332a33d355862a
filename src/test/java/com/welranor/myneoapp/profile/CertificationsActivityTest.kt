/*
 * Tests CertificationsActivity, which stops a Lottie animation at a frame worked out from
 * StudyProgress's level, plan and percentage, and shows the account's certificates in a Balloon
 * popup. The first test loads study progress through NetworkManager before opening the screen, so
 * the static StudyProgress fields hold the account's values; the second sets those fields by hand.
 * The popup's views live in the Balloon's popup window rather than the activity's view tree, so
 * popup() reaches them through the private "balloon" field.
 */
package com.welranor.myneoapp.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.skydoves.balloon.Balloon
import com.welranor.myneoapp.R
import com.welranor.myneoapp.certifications.CertificationsActivity
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.start.StartTestBase
import com.welranor.myneoapp.util.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CertificationsActivityTest : StartTestBase() {

    private fun open(): CertificationsActivity {
        val activity = Robolectric.buildActivity(CertificationsActivity::class.java).setup().get()
        // maxFrame is only meaningful once the composition has loaded, so every frame check waits
        // for it.
        waitUntil("animation loaded") { activity.view<LottieAnimationView>(R.id.lottieLayout).composition != null }
        return activity
    }

    /** The popup's content: the balloon the screen built. */
    private fun CertificationsActivity.popup(): View =
        (CertificationsActivity::class.java.getDeclaredField("balloon").apply { isAccessible = true }.get(this) as Balloon).getContentView()

    @Test
    fun opensAtTheLevelAndACertificateOpensItsPdf() {
        logIn("anna@example.com", "Anna-pass1")
        var loaded = false
        NetworkManager(app, object : StudyProgressListener {
            override fun onGetStudyProgressStart() {}
            // A failed load throws with the server's message instead of setting loaded.
            override fun onGetStudyProgressFailure(message: String) = throw AssertionError(message)
            override fun onGetStudyProgressSuccess() { loaded = true }
        }).getStudyProgress()
        waitUntil("progress loaded") { loaded }
        val activity = open()
        // A2 on the pro plan at 53 %: 53 * 21 / 100 + 31
        assertEquals(42.99f, activity.view<LottieAnimationView>(R.id.lottieLayout).maxFrame, 0.01f)

        activity.view<View>(R.id.buttonCertification).performClick()
        val list = activity.popup().findViewById<RecyclerView>(R.id.certificate_list)
        // Certificates are requested after the button press and fill the popup list
        // asynchronously.
        waitUntil("certificates listed") { list.childCount == 2 }
        assertEquals(listOf("A1", "A2"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        list.getChildAt(0).performClick()
        val chooser = nextStarted(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent carrying the file URL on the test server's port and the PDF
        // MIME type.
        val pdf = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://127.0.0.1:${server.port}/files/document.pdf", pdf.data.toString())
        assertEquals("application/pdf", pdf.type)
    }

    @Test
    fun prePlusPlanStopsAtTheLastLevelsFrame() {
        // No login is needed here: the screen reads these static fields directly, and only the
        // animation frame is checked.
        StudyProgress.certificationPlan = "neo_prep_plus"
        StudyProgress.certificationLevel = "C1-Bridge"
        StudyProgress.percentagePoints = "100"
        assertEquals(1320.99f, open().view<LottieAnimationView>(R.id.lottieLayout).maxFrame, 0.01f)
    }

    @Test
    fun anAccountWithoutCertificatesSeesTheEmptyNote() {
        logIn("anna@example.com", "Anna-pass1")
        // server.data() is the backend's own JSON, so replacing the certificates with an empty
        // array here changes what the next request returns.
        server.data().getAsJsonArray("accounts")[0].asJsonObject.add("certificates", com.google.gson.JsonArray())
        // This test does not load study progress from the server, so the percentage is set by
        // hand.
        StudyProgress.percentagePoints = "0"
        val activity = open()
        activity.view<View>(R.id.buttonCertification).performClick()
        val empty = activity.popup().findViewById<View>(R.id.empty_list)
        waitUntil("empty note shown") { empty.visibility == View.VISIBLE }
        // When the empty note shows, the certificate container is hidden.
        assertEquals(View.GONE, activity.popup().findViewById<View>(R.id.certificate_container).visibility)
    }
}
