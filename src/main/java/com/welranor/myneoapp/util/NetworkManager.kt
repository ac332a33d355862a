/*
 * Each public method builds a URL and body and hands them to call, or to upload or fetchAvatar,
 * which all go through request. request runs the start callback, does the HTTP work in send on the
 * shared single-thread executor, and posts the resulting report back to the main thread. A report
 * is dropped when cancel() bumped generation after the request began. The listeners passed to the
 * constructor receive the reports, and session supplies the server, the token and the stored
 * credentials.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.welranor.myneoapp.listener.AttendanceListener
import com.welranor.myneoapp.listener.BannerDataListener
import com.welranor.myneoapp.listener.CertificatesListener
import com.welranor.myneoapp.listener.ChangeAvatarRequiredListener
import com.welranor.myneoapp.listener.ChangePasswordListener
import com.welranor.myneoapp.listener.ChangePasswordRequiredListener
import com.welranor.myneoapp.listener.CheckAppVersionListener
import com.welranor.myneoapp.listener.CheckRequiredProfileListener
import com.welranor.myneoapp.listener.CountriesListener
import com.welranor.myneoapp.listener.DeviceTokenListener
import com.welranor.myneoapp.listener.EditProfileListener
import com.welranor.myneoapp.listener.EventDataListener
import com.welranor.myneoapp.listener.ForgotPasswordListener
import com.welranor.myneoapp.listener.LaunchAppsListener
import com.welranor.myneoapp.listener.LoginListener
import com.welranor.myneoapp.listener.MediaLanguageListListener
import com.welranor.myneoapp.listener.MediaListener
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.listener.StudyProgressListener
import com.welranor.myneoapp.listener.UpdateAvatarListener
import com.welranor.myneoapp.listener.UserAvatarListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.listener.WeeklyProgressListener
import com.welranor.myneoapp.model.ChangePasswordRequirement
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.version.AppVersion
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Calls the backend (GlobalVar's API URL for the session's server, and its CMS URL) on a worker
 * thread and reports to the listener of each call's type on the main thread; start callbacks run
 * at once when called on the main thread. Every call after login carries the session token.
 * A failure reports JSONParser.getErrorMessageFromJSON of the server's answer.
 */
class NetworkManager(private val context: Context) {
    /**
     * Read on every request: the server picks the API and CMS base URLs, and the token fills the
     * Authorization header.
     */
    private val session = SessionManager(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each request captures this value. cancel() increments it, so any report posted later with an
     * older value is dropped. Example: a request captures 3, cancel makes it 4, and when the
     * report arrives 3 != 4, so nothing is called.
     */
    @Volatile private var generation = 0

    /** True after cancel() until the next request starts; a cancelled request reports nothing. */
    @Volatile var isCanceled = false
        /**
         * Only the class can change it: cancel() sets it and request clears it. Dropping reports
         * relies on generation, not on this flag.
         */
        private set

    /**
     * Each slot stays null unless a matching listener was passed. Calls reach their listener
     * through ?., so a missing listener makes that call silent.
     */
    private var loginListener: LoginListener? = null
    private var userProfileListener: UserProfileListener? = null
    private var userAvatarListener: UserAvatarListener? = null
    private var forgotPasswordListener: ForgotPasswordListener? = null
    private var bannerDataListener: BannerDataListener? = null
    private var studyProgressListener: StudyProgressListener? = null
    private var weeklyProgressListener: WeeklyProgressListener? = null
    private var storeListListener: StoreListListener? = null
    private var checkAppVersionListener: CheckAppVersionListener? = null
    private var deviceTokenListener: DeviceTokenListener? = null
    private var editProfileListener: EditProfileListener? = null
    private var updateAvatarListener: UpdateAvatarListener? = null
    private var countriesListener: CountriesListener? = null
    private var eventDataListener: EventDataListener? = null
    private var changePasswordListener: ChangePasswordListener? = null
    private var launchAppsListener: LaunchAppsListener? = null
    private var mediaListener: MediaListener? = null
    private var certificatesListener: CertificatesListener? = null
    private var mediaLanguageListListener: MediaLanguageListListener? = null

    /** Any combination of the app's listeners; each is kept by its type. */
    constructor(context: Context, vararg listeners: Any) : this(context) {
        // Separate ifs, not else-ifs, so one object that implements several interfaces fills every
        // matching slot. A later argument of the same type replaces an earlier one.
        for (l in listeners) {
            if (l is LoginListener) loginListener = l
            if (l is UserProfileListener) userProfileListener = l
            if (l is UserAvatarListener) userAvatarListener = l
            if (l is ForgotPasswordListener) forgotPasswordListener = l
            if (l is BannerDataListener) bannerDataListener = l
            if (l is StudyProgressListener) studyProgressListener = l
            if (l is WeeklyProgressListener) weeklyProgressListener = l
            if (l is StoreListListener) storeListListener = l
            if (l is CheckAppVersionListener) checkAppVersionListener = l
            if (l is DeviceTokenListener) deviceTokenListener = l
            if (l is EditProfileListener) editProfileListener = l
            if (l is UpdateAvatarListener) updateAvatarListener = l
            if (l is CountriesListener) countriesListener = l
            if (l is EventDataListener) eventDataListener = l
            if (l is ChangePasswordListener) changePasswordListener = l
            if (l is LaunchAppsListener) launchAppsListener = l
            if (l is MediaListener) mediaListener = l
            if (l is CertificatesListener) certificatesListener = l
            if (l is MediaLanguageListListener) mediaLanguageListListener = l
        }
    }

    /**
     * Nothing is interrupted: the connection and the parse run to their end. Only the report is
     * skipped, and start callbacks that already ran stay run.
     */
    fun cancel() {
        generation++
        isCanceled = true
    }

    //region login
    fun tokenRequest(username: String, password: String) {
        // The country comes from the session's GL or CN setting.
        val body = JSONObject().put("username", username).put("password", password).put("country", session.getServerGLorCN())
        login(api("auth/login"), body, username)
    }

    fun tokenVerify(ssoToken: String, email: String) {
        login(api("auth/sso"), JSONObject().put("sso_token", ssoToken).put("email", email), email)
    }

    private fun login(url: String, body: JSONObject, username: String) {
        val l = loginListener
        // An empty token becomes null, so a 2xx answer without a token still reports failure, with
        // the message parsed from that answer.
        call("POST", url, json(body), { l?.onLoginStart() }, { l?.onLoginFailure(it) },
            { JSONParser.getTokenFromJSON(it).takeIf { token -> token.isNotEmpty() } }) {
            // The credentials are saved on the main thread before onLoginSuccess, so requests the
            // listener starts from there already carry the token.
            session.saveCredentials(it, username)
            l?.onLoginSuccess()
        }
    }

    fun resetPassword(email: String) {
        val l = forgotPasswordListener
        // The success value is the answer's "message", or an empty string when it has none.
        call("POST", api("auth/password/reset"), json(JSONObject().put("email", email)), { l?.onStart() }, { l?.onFailure(it) },
            { JSONObject(it).optString("message") }) { l?.onSuccess(it, email) }
    }
    //endregion

    //region profile
    /** Loads the profile; with a UserAvatarListener the avatar is then fetched into UserProfile.avatar_cache. */
    fun getUserProfile() {
        val l = userProfileListener
        call("GET", api("profile"), null, { l?.onGetUserProfileStart() }, { l?.onGetUserProfileFailure(it) },
            { JSONParser.initUserProfileData(it).takeIf { ok -> ok } }) {
            l?.onGetUserProfileSuccess()
            // The avatar request reads UserProfile.avatar, so it starts only after the profile
            // answer was parsed.
            if (userAvatarListener != null) fetchAvatar(userAvatarListener!!)
        }
    }

    private fun fetchAvatar(l: UserAvatarListener) {
        // Goes through request directly, not call, because the answer is image bytes rather than
        // text to parse.
        request({ l.onGetUserAvatarStart() }) {
            val url = UserProfile.avatar
            // With no avatar URL nothing is fetched, and success is reported with an empty cache
            // path.
            val reply = if (url.isEmpty()) null else send("GET", url, null, null)
            // A non-2xx answer reports failure and leaves the old cache file and path as they
            // were.
            if (reply != null && !reply.ok) return@request { l.onGetUserAvatarFailure(reply.error) }
            // Written on the worker thread to one fixed file in cacheDir, replacing the previous
            // avatar.
            val path = reply?.let { File(context.cacheDir, "profile_avatar").apply { writeBytes(it.bytes) }.path } ?: ""
            // The path is stored on the main thread inside the report. After a cancel, the file is
            // rewritten but avatar_cache keeps its old value.
            return@request { UserProfile.avatar_cache = path; l.onGetUserAvatarSuccess() }
        }
    }

    fun postEditProfile(jsonBody: String) {
        val l = editProfileListener
        call("POST", api("profile"), jsonBody.toByteArray(), { l?.onEditProfileStart() }, { l?.onEditProfileFailure(it) },
            { JSONParser.editProfileData(it).takeIf { ok -> ok } }) { l?.onEditProfileSuccess() }
    }

    fun updateAvatar(file: File) {
        val l = updateAvatarListener
        upload(api("profile/avatar"), file, { l?.onStart() }, { l?.onFailure(it) }) { l?.onSuccess() }
    }

    fun changeAvatarRequired(file: File, listener: ChangeAvatarRequiredListener) {
        upload(api("profile/requirements/avatar"), file, { listener.onChangeAvatarRequiredStart() },
            { listener.onChangeAvatarRequiredFailed(it) }) { listener.onChangeAvatarRequiredSuccess() }
    }

    private fun upload(url: String, file: File, start: () -> Unit, failure: (String) -> Unit, success: () -> Unit) {
        // Case-insensitive check: "a.PNG" is sent as image/png, while "a.webp" or "a.jpg" goes out
        // as image/jpeg.
        val type = if (file.name.endsWith(".png", true)) "image/png" else "image/jpeg"
        // The whole file is read into memory on the caller's thread, before the request is queued.
        // Parsing to Unit means any 2xx answer counts as success.
        call("POST", url, file.readBytes(), start, failure, { Unit }, type) { success() }
    }

    fun checkProfileRequirement(listener: CheckRequiredProfileListener) {
        call("GET", api("profile/requirements"), null, { listener.onCheckRequiredProfileStart() },
            { listener.onCheckRequiredProfileFailed(it) }, { JSONParser.getProfileRequirementFromJSON(it) }) {
            // An empty requirement list is reported as skipped rather than as success.
            if (it.isEmpty()) listener.onCheckRequiredProfileSkipped() else listener.onCheckRequiredProfileSuccess(it)
        }
    }

    fun changePasswordRequired(requirement: ChangePasswordRequirement, listener: ChangePasswordRequiredListener) {
        call("POST", api("profile/requirements/password"), Gson().toJson(requirement).toByteArray(),
            { listener.onChangePasswordStart() }, { listener.onChangePasswordFailed(it) },
            { JSONParser.getChangePasswordResponseFromJSON(it) }) { listener.onChangePasswordSuccess(it) }
    }

    fun changePassword(jsonBody: String) {
        val l = changePasswordListener
        call("POST", api("profile/password"), jsonBody.toByteArray(), { l?.onChangePasswordStart() },
            { l?.onChangePasswordFailure(it) }, { Unit }) { l?.onChangePasswordSuccess() }
    }

    fun getDialCodeList() {
        val l = countriesListener
        call("GET", api("countries"), null, { l?.onGetCountriesStart() }, { l?.onGetCountriesFailure(it) },
            { JSONParser.getCountriesListFromJSON(it) }) { l?.onGetCountriesSuccess(it) }
    }
    //endregion

    //region progress and certificates
    fun getStudyProgress() {
        val l = studyProgressListener
        call("GET", api("progress/study"), null, { l?.onGetStudyProgressStart() }, { l?.onGetStudyProgressFailure(it) },
            { JSONParser.initStudyProgressData(it).takeIf { ok -> ok } }) { l?.onGetStudyProgressSuccess() }
    }

    fun getWeeklyProgress() {
        val l = weeklyProgressListener
        call("GET", api("progress/weekly"), null, { l?.onGetWeeklyProgressStart() }, { l?.onGetWeeklyProgressFailure(it) },
            { JSONParser.initWeeklyProgressData(it).takeIf { ok -> ok } }) { l?.onGetWeeklyProgressSuccess() }
    }

    fun getCertificateList() {
        val l = certificatesListener
        call("GET", api("certificates"), null, { l?.onStart() }, { l?.onFailure(it) },
            { JSONParser.getCertificateListFromJSON(it) }) { l?.onSuccess(it) }
    }

    fun sendAttendance(time: String, sessionId: String, sessionType: String, listener: AttendanceListener) {
        val body = JSONObject().put("time", time).put("session_id", sessionId).put("session_type", sessionType)
        // Reports the "type" from the answer, or the sessionType that was sent when the answer has
        // none.
        call("POST", api("attendance"), json(body), { listener.onSendAttendanceStart() }, { listener.onSendAttendanceFailure(it) },
            { JSONObject(it).optString("type", sessionType) }) { listener.onSendAttendanceSuccess(it) }
    }
    //endregion

    //region app version, stores and device token
    fun checkAppVersion() {
        val l = checkAppVersionListener
        call("GET", api("app/version"), null, { l?.onStart() }, { l?.onFailure(it) },
            { Gson().fromJson(it, AppVersion::class.java) }) { l?.onSuccess(it) }
    }

    fun getStoreList() {
        val l = storeListListener
        // Same endpoint as checkAppVersion. The version name is an empty string when the answer
        // lacks version_name.
        call("GET", api("app/version"), null, { l?.onStart() }, { l?.onFailure(it) },
            { Pair(JSONObject(it).optString("version_name"), JSONParser.getStoreListFromJSON(it)) }) {
            l?.onSuccess(it.first, it.second)
        }
    }

    fun postDeviceToken(token: String, server: String, type: String) {
        val l = deviceTokenListener
        val body = JSONObject().put("device_token", token).put("server", server).put("type", type)
        // Success reports the type that was sent, not anything from the answer.
        call("POST", api("device-token"), json(body), { l?.onSetDeviceTokenStart() }, { l?.onSetDeviceTokenFailure(it) },
            { Unit }) { l?.onSetDeviceTokenSuccess(type) }
    }
    //endregion

    //region content
    fun getBannerList() {
        val l = bannerDataListener
        call("GET", cms("banners"), null, { l?.onGetBannerDataStart() }, { l?.onGetBannerDataFailure(it) },
            { JSONParser.getBannerListFromJSON(it) }) { l?.onGetBannerDataSuccess(it) }
    }

    /** Media in the languages the session holds. */
    fun getMediaList() {
        val l = mediaListener
        // The language string is URL-encoded, so a value such as "en,zh" goes out as "en%2Czh".
        val url = cms("media") + "?languages=" + URLEncoder.encode(session.getMediaLanguageString(), "UTF-8")
        call("GET", url, null, { l?.onStart() }, { l?.onFailure(it) }, { JSONParser.getMediaListFromJSON(it) }) { l?.onSuccess(it) }
    }

    fun getMediaLanguageList() {
        val l = mediaLanguageListListener
        call("GET", cms("media/languages"), null, { l?.onStart() }, { l?.onFailure(it) },
            { JSONParser.getMediaLanguageList(it) }) { l?.onSuccess(it) }
    }

    fun getEventList() {
        val l = eventDataListener
        call("GET", cms("events"), null, { l?.onStart() }, { l?.onFailure(it) }, { JSONParser.getEventFromJSON(it) }) { l?.onSuccess(it) }
    }

    fun getMoreApps() {
        val l = launchAppsListener
        call("GET", cms("apps"), null, { l?.onStart() }, { l?.onFailure(it) }, { JSONParser.getAppsListFromJSON(it) }) { l?.onSuccess(it) }
    }
    //endregion

    //region transport
    private class Reply(val code: Int, val bytes: ByteArray) {
        /**
         * Only 2xx counts as success; any other code, including 0 from a failed connection, goes
         * to failure.
         */
        val ok: Boolean get() = code in 200..299
        val text: String get() = String(bytes, Charsets.UTF_8)
        /**
         * Parsed again from the body on each access.
         */
        val error: String get() = JSONParser.getErrorMessageFromJSON(text)
    }

    /**
     * The server is read for every call, so a change in the session applies from the next request.
     */
    private fun api(path: String) = GlobalVar.getUrl("BASE_URL_API", session.getServer()) + path
    private fun cms(path: String) = GlobalVar.getUrl("BASE_URL_CMS", session.getServer()) + path
    private fun json(body: JSONObject) = body.toString().toByteArray()

    /**
     * Sends the request; parse (worker thread) turns a successful answer into the result, null or
     * an exception meaning a bad answer; success gets it on the main thread.
     */
    private fun <T : Any> call(method: String, url: String, body: ByteArray?, start: () -> Unit, failure: (String) -> Unit,
                               parse: (String) -> T?, type: String = "application/json", success: (T) -> Unit) {
        request(start) {
            val reply = send(method, url, body, type)
            // A parse exception counts as a bad answer, the same as a null result. The failure
            // then carries the error message parsed from that 2xx body.
            val result = if (reply.ok) try { parse(reply.text) } catch (e: Exception) { null } else null
            // The worker returns a closure rather than calling back, so listeners only ever run on
            // the main thread.
            if (result != null) return@request { success(result) }
            return@request { failure(reply.error) }
        }
    }

    /** Runs start now (posted when off the main thread), work on a worker, then its report on the main thread unless cancelled. */
    private fun request(start: () -> Unit, work: () -> () -> Unit) {
        // Each new request clears the flag, even while reports of cancelled requests are still
        // queued.
        isCanceled = false
        val gen = generation
        // On the main thread, start has run before this method returns. From any other thread it
        // is posted, so it may run after the work has begun.
        if (Looper.myLooper() == Looper.getMainLooper()) start() else mainHandler.post(start)
        executor.execute {
            val report = work()
            // The generation is compared on the main thread just before the report would run.
            mainHandler.post { if (gen == generation) report() }
        }
    }

    /** A failed connection gives code 0 and an empty body, which getErrorMessageFromJSON calls a connection failure. */
    private fun send(method: String, url: String, body: ByteArray?, type: String?): Reply {
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 30 s per read. A timeout raises an
            // IOException and so gives code 0.
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.setRequestProperty("Accept", "application/json")
            // No header is sent while the token is empty, for example before login.
            if (session.getToken().isNotEmpty()) c.setRequestProperty("Authorization", "Bearer " + session.getToken())
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(body) }
            }
            // Codes of 400 and above read the error stream, which may be null; that gives an empty
            // body.
            val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
            Reply(c.responseCode, stream?.use { it.readBytes() } ?: ByteArray(0))
        } catch (e: IOException) {
            // A malformed URL is also an IOException, so it reports the same way as a failed
            // connection.
            Reply(0, ByteArray(0))
        }
    }

    /**
     * The executor lives in the companion, so requests from every NetworkManager instance queue on
     * one daemon thread.
     */
    companion object {
        // One request at a time, answered in the order made: screens that ask for study and then weekly progress
        // read both in the second answer.
        private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "NetworkManager").apply { isDaemon = true } }
    }
    //endregion
}
