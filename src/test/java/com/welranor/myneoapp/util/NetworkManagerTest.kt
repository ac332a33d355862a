/*
 * Robolectric tests for NetworkManager's delivery rules against the test backend, with a fresh
 * login before each test. Every listener callback records a short string in events through add,
 * which also asserts that it runs on the main looper. waitForEvent waits, through StartTestBase's
 * waitUntil, until a given string has been recorded. The tests check three things: answers arrive
 * in the order the requests were made, cancel suppresses answers until the next request, and a
 * refused connection is reported as "Connection Failure".
 */
package com.welranor.myneoapp.util

import android.os.Looper
import com.welranor.myneoapp.certifications.Certificate
import com.welranor.myneoapp.listener.*
import com.welranor.myneoapp.model.*
import com.welranor.myneoapp.start.StartTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NetworkManager's own rules that no screen reaches: order and thread of the answers, cancel, an unreachable server. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest : StartTestBase() {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private val events = ArrayList<String>()

    @Before
    fun signIn() = logIn("anna@example.com", "Anna-pass1")

    /** Every answer lands here, on the main thread. */
    private fun add(event: String) {
        assertSame(Looper.getMainLooper(), Looper.myLooper())
        events.add(event)
    }

    private fun waitForEvent(event: String) = waitUntil(event) { events.contains(event) }

    /**
     * One object serves all three listener types, so a single NetworkManager can make all three
     * requests. The start callbacks record nothing, so events holds only outcomes.
     */
    private val progress = object : StudyProgressListener, WeeklyProgressListener, BannerDataListener {
        override fun onGetStudyProgressStart() {}
        override fun onGetStudyProgressFailure(message: String) = add("fail:$message")
        override fun onGetStudyProgressSuccess() = add("study")
        override fun onGetWeeklyProgressStart() {}
        override fun onGetWeeklyProgressFailure(message: String) = add("fail:$message")
        override fun onGetWeeklyProgressSuccess() = add("weekly")
        override fun onGetBannerDataStart() {}
        override fun onGetBannerDataFailure(message: String) = add("fail:$message")
        override fun onGetBannerDataSuccess(bannerList: ArrayList<Banner>) = add("banners")
    }

    @Test
    fun answersComeOnTheMainThreadInTheOrderAsked() {
        // Only the last answer, "banners", is awaited. The order check then fails if an earlier
        // request's answer had arrived later.
        NetworkManager(app, progress).apply { getWeeklyProgress(); getStudyProgress(); getBannerList() }
        waitForEvent("banners")
        assertEquals(listOf("weekly", "study", "banners"), events)
    }

    @Test
    fun cancelledRequestReportsNothingUntilTheNextOne() {
        val nm = NetworkManager(app, object : CertificatesListener {
            override fun onStart() = add("start")
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(certificateList: ArrayList<Certificate>) = add("certificates")
        })
        nm.getCertificateList()
        nm.cancel()
        assertTrue(nm.isCanceled)
        // The sleep gives any background answer time to come back, and idle then runs whatever was
        // posted to the main looper. Only the start callback, made before cancel, may appear.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start"), events)
        // A new request must clear isCanceled and have its success delivered again.
        nm.getCertificateList()
        assertFalse(nm.isCanceled)
        waitForEvent("certificates")
    }

    @Test
    fun unreachableServerIsAConnectionFailure() {
        // Port 0 takes a free port, and use closes the socket again, so nothing is listening
        // there. Pointing the backend property at that port makes the connection fail.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:$closedPort")
        NetworkManager(app, progress).getBannerList()
        waitForEvent("fail:Connection Failure")
    }
}
