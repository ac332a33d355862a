package com.welranor.myneoapp.util

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welranor.myneoapp.certifications.Certificate
import com.welranor.myneoapp.listener.*
import com.welranor.myneoapp.model.*
import com.welranor.myneoapp.stub.BackendServer
import com.welranor.myneoapp.version.AppVersion
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** NetworkManager against the backend stand-in, started on a free port and named by the myneo.backend setting. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private lateinit var server: BackendServer
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()
    private val rec = Recorder()

    @Before
    fun startServer() {
        server = BackendServer(0).apply { start() }
        System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:${server.port}")
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(GlobalVar.BACKEND_PROPERTY)
    }

    /** Every callback lands here, on the main thread. */
    private fun add(event: String) {
        assertSame(Looper.getMainLooper(), Looper.myLooper())
        events.add(event)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("events: $events", done())
    }

    private fun waitForEvent(event: String) = waitFor { events.contains(event) }

    private fun login(username: String, password: String) {
        NetworkManager(context, rec).tokenRequest(username, password)
        waitFor { events.any { it == "login" || it.startsWith("fail") } }
    }

    private fun pngFile() = File.createTempFile("upload", ".png").apply { writeBytes(File("stubs/backend/files/app.png").readBytes()) }

    @Test
    fun loginSavesTokenAndUsername() {
        login("anna@example.com", "Anna-pass1")
        assertEquals(listOf("login-start", "login"), events)
        assertTrue(SessionManager(context).getToken().isNotEmpty())
        assertEquals("anna@example.com", SessionManager(context).getUsername())
    }

    @Test
    fun refusedLoginBringsServerMessage() {
        login("anna@example.com", "wrong")
        assertEquals("fail:These credentials do not match our records.", events.last())
    }

    @Test
    fun ssoTokenVerifyLogsIn() {
        NetworkManager(context, rec).tokenVerify("sso-li-1", "li@example.cn")
        waitForEvent("login")
        assertEquals("li@example.cn", SessionManager(context).getUsername())
    }

    @Test
    fun callsWithoutTokenAreRefused() {
        NetworkManager(context, rec).getStudyProgress()
        waitForEvent("fail:Unauthenticated.")
    }

    @Test
    fun profileThenAvatarFile() {
        login("anna@example.com", "Anna-pass1")
        NetworkManager(context, rec).getUserProfile()
        waitForEvent("avatar")
        assertEquals(listOf("login-start", "login", "profile-start", "profile", "avatar-start", "avatar"), events)
        assertEquals("Anna Weber", UserProfile.name)
        assertArrayEquals(File("stubs/backend/files/avatar-anna.png").readBytes(), File(UserProfile.avatar_cache).readBytes())
    }

    @Test
    fun studyAndWeeklyProgressFillModels() {
        login("anna@example.com", "Anna-pass1")
        val nm = NetworkManager(context, rec)
        nm.getStudyProgress()
        nm.getWeeklyProgress()
        waitFor { events.contains("study") && events.contains("weekly") }
        assertTrue(StudyProgress.isLiveActive && StudyProgress.isHaveAccess)
        assertEquals(400, StudyProgress.totalPointsUntilToday)
        assertEquals("53", StudyProgress.percentagePoints)
        assertEquals(4, StudyProgress.masteryTestList.size)
        assertEquals(82.35f, WeeklyProgress.comprehension, 0.001f)
    }

    @Test
    fun contentListsReachTheirListeners() {
        login("anna@example.com", "Anna-pass1")
        SessionManager(context).setMediaLanguage("ENG,")
        NetworkManager(context, rec, object : MediaListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(mediaList: ArrayList<Media>) = add("media:" + mediaList.joinToString { it.mediaCategoryCode + it.mediaLanguageCode })
        }, object : EventDataListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(event: Event) = add("events:${event.upcoming.size}/${event.recent.size}")
        }, object : LaunchAppsListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(appsList: ArrayList<Apps>) = add("apps:" + appsList.joinToString { it.appPackage })
        }, object : MediaLanguageListListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(mediaLanguageList: ArrayList<MediaLanguage>) = add("languages:${mediaLanguageList.size}")
        }, object : CertificatesListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(certificateList: ArrayList<Certificate>) = add("certificates:" + certificateList.joinToString { it.certLevel })
        }).apply { getBannerList(); getMediaList(); getEventList(); getMoreApps(); getMediaLanguageList(); getCertificateList(); getDialCodeList() }
        waitFor { events.size == 9 }
        assertEquals(setOf("login-start", "login", "banners:Live sessions, New course", "media:BRENG, VENG", "events:2/1",
            "apps:com.example.reader, com.example.words", "languages:5", "certificates:A1, A2", "countries:China:+86"), events.toSet())
    }

    @Test
    fun appVersionAndStoreListShareTheAnswer() {
        SessionManager(context).setServer("CN")
        login("li@example.cn", "Li-pass1")
        NetworkManager(context, object : CheckAppVersionListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(appVersion: AppVersion) = add("version:${appVersion.version}:${appVersion.store!!.zn!!.size}")
        }, object : StoreListListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(versionName: String, storeList: ArrayList<Store>) = add("stores:$versionName:" + storeList[0].image_url)
        }).apply { checkAppVersion(); getStoreList() }
        waitFor { events.size == 4 }
        assertTrue(events.contains("version:13:3"))
        assertTrue(events.contains("stores:1.7.1:http://127.0.0.1:${server.port}/files/store.png"))
    }

    @Test
    fun requiredStepsGoOnceDone() {
        login("ben@example.com", "Ben-pass1")
        val nm = NetworkManager(context)
        nm.checkProfileRequirement(rec)
        waitForEvent("steps:password/required,avatar/optional")
        nm.changePasswordRequired(ChangePasswordRequirement("Ben-newpass1", "Ben-newpass1"), rec)
        waitForEvent("password-required:success:Your password has been changed.")
        nm.checkProfileRequirement(rec)
        waitForEvent("steps:avatar/optional")
        nm.changeAvatarRequired(pngFile(), rec)
        waitForEvent("avatar-required")
        nm.checkProfileRequirement(rec)
        waitForEvent("steps-skipped")
    }

    @Test
    fun changePasswordChecksTheOldOne() {
        login("anna@example.com", "Anna-pass1")
        val nm = NetworkManager(context, rec)
        nm.changePassword("""{"old_password":"nope","new_password":"Anna-pass2","confirm_password":"Anna-pass2"}""")
        waitForEvent("fail:The old password is incorrect.")
        nm.changePassword("""{"old_password":"Anna-pass1","new_password":"Anna-pass2","confirm_password":"Anna-pass2"}""")
        waitForEvent("password")
    }

    @Test
    fun editProfileUpdatesTheModel() {
        login("anna@example.com", "Anna-pass1")
        NetworkManager(context, rec).postEditProfile("""{"city":"Bandung","dial_code":"+62","phone":"8111"}""")
        waitForEvent("edit")
        assertEquals("Bandung", UserProfile.city)
        assertEquals("8111", UserProfile.phone)
    }

    @Test
    fun uploadedAvatarIsServedBack() {
        login("anna@example.com", "Anna-pass1")
        val file = pngFile()
        val nm = NetworkManager(context, rec, object : UpdateAvatarListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess() = add("updated")
        })
        nm.updateAvatar(file)
        waitForEvent("updated")
        nm.getUserProfile()
        waitForEvent("avatar")
        assertArrayEquals(file.readBytes(), File(UserProfile.avatar_cache).readBytes())
    }

    @Test
    fun resetPasswordForKnownAndUnknownEmail() {
        val nm = NetworkManager(context, object : ForgotPasswordListener {
            override fun onStart() {}
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(message: String, email: String) = add("reset:$email:$message")
        })
        nm.resetPassword("ben@example.com")
        waitForEvent("reset:ben@example.com:We have e-mailed your password reset link to ben@example.com.")
        nm.resetPassword("nobody@example.com")
        waitForEvent("fail:We can't find a user with that e-mail address.")
    }

    @Test
    fun deviceTokenAndAttendanceAreRecorded() {
        login("anna@example.com", "Anna-pass1")
        val nm = NetworkManager(context, rec)
        nm.postDeviceToken("fcm-1", "GL", "create")
        waitForEvent("token:create")
        nm.sendAttendance("10:00:00", "s-1", "opentok", rec)
        waitForEvent("attendance:join")
        val anna = server.data().getAsJsonArray("accounts")[0].asJsonObject
        assertEquals("fcm-1", anna.getAsJsonArray("device_tokens")[0].asJsonObject["device_token"].asString)
        assertEquals("s-1", anna.getAsJsonArray("attendance")[0].asJsonObject["session_id"].asString)
    }

    @Test
    fun cancelledRequestReportsNothing() {
        login("anna@example.com", "Anna-pass1")
        events.clear()
        val nm = NetworkManager(context, object : CertificatesListener {
            override fun onStart() = add("start")
            override fun onFailure(message: String) = add("fail:$message")
            override fun onSuccess(certificateList: ArrayList<Certificate>) = add("certificates")
        })
        nm.getCertificateList()
        nm.cancel()
        assertTrue(nm.isCanceled)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start"), events)
        nm.getCertificateList()
        assertFalse(nm.isCanceled)
        waitForEvent("certificates")
    }

    @Test
    fun unreachableServerIsAConnectionFailure() {
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:$closedPort")
        NetworkManager(context, rec).getBannerList()
        waitForEvent("fail:Connection Failure")
    }

    /** One object for the listeners whose callbacks have names of their own. */
    inner class Recorder : LoginListener, UserProfileListener, UserAvatarListener, BannerDataListener, StudyProgressListener,
        WeeklyProgressListener, DeviceTokenListener, EditProfileListener, CountriesListener, ChangePasswordListener,
        AttendanceListener, CheckRequiredProfileListener, ChangePasswordRequiredListener, ChangeAvatarRequiredListener {
        override fun onLoginStart() = add("login-start")
        override fun onLoginFailure(message: String) = add("fail:$message")
        override fun onLoginSuccess() = add("login")
        override fun onGetUserProfileStart() = add("profile-start")
        override fun onGetUserProfileFailure(message: String) = add("fail:$message")
        override fun onGetUserProfileSuccess() = add("profile")
        override fun onGetUserAvatarStart() = add("avatar-start")
        override fun onGetUserAvatarFailure(message: String) = add("fail:$message")
        override fun onGetUserAvatarSuccess() = add("avatar")
        override fun onGetBannerDataStart() {}
        override fun onGetBannerDataFailure(message: String) = add("fail:$message")
        override fun onGetBannerDataSuccess(bannerList: ArrayList<Banner>) = add("banners:" + bannerList.joinToString { it.title })
        override fun onGetStudyProgressStart() {}
        override fun onGetStudyProgressFailure(message: String) = add("fail:$message")
        override fun onGetStudyProgressSuccess() = add("study")
        override fun onGetWeeklyProgressStart() {}
        override fun onGetWeeklyProgressFailure(message: String) = add("fail:$message")
        override fun onGetWeeklyProgressSuccess() = add("weekly")
        override fun onSetDeviceTokenStart() {}
        override fun onSetDeviceTokenFailure(message: String) = add("fail:$message")
        override fun onSetDeviceTokenSuccess(type: String) = add("token:$type")
        override fun onEditProfileStart() {}
        override fun onEditProfileFailure(message: String) = add("fail:$message")
        override fun onEditProfileSuccess() = add("edit")
        override fun onGetCountriesStart() {}
        override fun onGetCountriesFailure(message: String) = add("fail:$message")
        override fun onGetCountriesSuccess(countries: ArrayList<Country>) = add("countries:${countries[0].name}:${countries[0].dialCode}")
        override fun onChangePasswordStart() {}
        override fun onChangePasswordFailure(message: String) = add("fail:$message")
        override fun onChangePasswordSuccess() = add("password")
        override fun onSendAttendanceStart() {}
        override fun onSendAttendanceFailure(message: String) = add("fail:$message")
        override fun onSendAttendanceSuccess(type: String) = add("attendance:$type")
        override fun onCheckRequiredProfileStart() {}
        override fun onCheckRequiredProfileSkipped() = add("steps-skipped")
        override fun onCheckRequiredProfileFailed(errorMessage: String) = add("fail:$errorMessage")
        override fun onCheckRequiredProfileSuccess(profileRequirementList: ArrayList<ProfileRequirement>) =
            add("steps:" + profileRequirementList.joinToString(",") { it.stepName + "/" + it.action })
        override fun onChangePasswordFailed(message: String) = add("fail:$message")
        override fun onChangePasswordSuccess(changePasswordResponse: ChangePasswordResponse) =
            add("password-required:${changePasswordResponse.status}:${changePasswordResponse.message}")
        override fun onChangeAvatarRequiredStart() {}
        override fun onChangeAvatarRequiredFailed(message: String) = add("fail:$message")
        override fun onChangeAvatarRequiredSuccess() = add("avatar-required")
    }
}
