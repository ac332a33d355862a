/*
 * Turns server response text into app models. Each function parses the text with org.json and
 * reduces a failed outer parse to an empty result: null, "", false, an empty list or a fixed
 * message. The init functions and editProfileData do not return models; they write their values
 * into the StudyProgress, WeeklyProgress and UserProfile holders and return true once the needed
 * "data" node is found, so callers should check that flag before reading those holders.
 * initStudyProgressData passes its nested live and study objects to getLiveSessionList and
 * getStudyMasteryTestList. The list builders walk a JSON array in order and build one model per
 * element.
 */
package com.welranor.myneoapp.util

import android.util.Log
import com.welranor.myneoapp.certifications.Certificate
import com.welranor.myneoapp.model.Apps
import com.welranor.myneoapp.model.Banner
import com.welranor.myneoapp.model.ChangePasswordResponse
import com.welranor.myneoapp.model.Country
import com.welranor.myneoapp.model.Event
import com.welranor.myneoapp.model.Media
import com.welranor.myneoapp.model.MediaLanguage
import com.welranor.myneoapp.model.ProfileRequirement
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.model.StudyProgress
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.model.WeeklyProgress
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A stateless object: nothing is kept between calls, and every result is either returned or
 * written into the holder objects named in each function.
 */
object JSONParser {

    /**
     * Returns null only when the response cannot be parsed as a JSON object. Because let is called
     * without a safe call, Event is still constructed when "data" is missing, and it receives the
     * null that optJSONObject returned.
     */
    fun getEventFromJSON(response: String): Event? {
        var event: Event? = null

        var jsonEvent: JSONObject? = null
        try {
            jsonEvent = JSONObject(response)
        } catch (e: JSONException) {
            // A JSONException without a message is dropped without logging.
            e.message?.let { Log.d("ERROR JSON RESPONSE", it) }
        }

        if (jsonEvent != null) {
            jsonEvent.optJSONObject("data")
                .let {
                    event = Event(it)
                }
        }

        return event
    }

    /**
     * Returns "" both for unparseable text and for a missing "token" key, so callers cannot tell
     * the two apart from the result.
     */
    fun getTokenFromJSON(response: String): String {
        var token = ""
        try {
            token = JSONObject(response).optString("token", "")
        } catch (e: JSONException) {
            e.message?.let {
                Log.d("ERROR JSON RESPONSE",it)
            }

        }

        return token
    }

    /**
     * Returns false and leaves StudyProgress untouched when the text is not JSON or has no "data"
     * object, because getJSONObject throws in both cases and the catch turns that into null.
     */
    fun initStudyProgressData(response: String):Boolean {
        var responseSuccess = false
        val data: JSONObject? = try {
            JSONObject(response).getJSONObject("data")
        } catch (e : JSONException){
            null
        }

        if (data != null) {
            // The flag is set before any field is read, so true means that "data" was present, not
            // that every nested object was present.
            responseSuccess = true


            val live = data.optJSONObject("live")

            val study = data.optJSONObject("study")

            val certificate = data.optJSONObject("certificate")

            val access = data.optJSONObject("access")

            val additional = data.optJSONObject("additional_property")

            val alert = data.optJSONObject("alert")

            var levelName = certificate.optString("level_name")
            // An empty or missing level_name is stored as "?", and any non-empty value such as "A"
            // is kept as it is.
            levelName = if(levelName.isEmpty()) "?" else levelName
            StudyProgress.certificationLevel = levelName
            StudyProgress.certificationPlan = certificate.optString("plan_code")

            StudyProgress.fullName = data.optString("username")

            // optInt yields 0 for missing keys, so an absent total reads the same as a real zero.
            StudyProgress.totalPointsUntilToday = data.optInt("total_points_until_today")
            StudyProgress.totalPointsToPass = data.optInt("total_points_to_pass")

            StudyProgress.livePointsUntilToday = live.optInt("points_until_today")
            StudyProgress.livePointsToPass = live.optInt("points_to_pass")

            // Builds the session list from the "sessions" array inside the same live object read
            // just above.
            StudyProgress.sessionList = getLiveSessionList(live)

            StudyProgress.studyPointsUntilToday = study.optInt("points_until_today")
            StudyProgress.studyPointsToPass = study.optInt("points_to_pass")

            // Stored as text through optString, so a numeric JSON value such as 45 arrives as
            // "45".
            StudyProgress.upcomingCoachSessions = data.optString("sessions_upcoming")
            StudyProgress.percentagePoints = data.optString("percentage_points")

            // optBoolean yields false for a missing key, so absent flags read as inactive, no
            // access, and so on.
            StudyProgress.isLiveActive = live.optBoolean("sessions_active")
            StudyProgress.isHaveAccess = access.optBoolean("mna")

            StudyProgress.isTrialExpired = additional.optBoolean("is_trial_expired")
            StudyProgress.buttonTitle = additional.optString("button_title")

            StudyProgress.isAlertShow = alert.optBoolean("is_show")
            StudyProgress.alertTitle = alert.optString("title")
            StudyProgress.alertMessage = alert.optString("message")

            StudyProgress.masteryTestList = getStudyMasteryTestList(study)
        }
        
        return responseSuccess
    }

    /**
     * Reads only the first element of the "data" array. An empty or missing array makes
     * getJSONObject(0) or getJSONArray throw, which leads to a false return.
     */
    fun initWeeklyProgressData(response: String) : Boolean {
        var responseSuccess = false
        val data: JSONObject? = try {
            JSONObject(response).getJSONArray("data").getJSONObject(0)
        } catch (e : JSONException){
            null
        }

        if (data != null) {
            responseSuccess = true

            WeeklyProgress.points = data.optInt("points")
            WeeklyProgress.points_goal = data.optInt("points_goal")
            // Missing or non-numeric values fall back to 0.0 before narrowing. For example, 0.85
            // becomes 0.85f.
            WeeklyProgress.comprehension = data.optDouble("comprehension", 0.0).toFloat()
            WeeklyProgress.pronunciation = data.optDouble("pronunciation", 0.0).toFloat()
            WeeklyProgress.listening = data.optDouble("listening", 0.0).toFloat()
            WeeklyProgress.speaking = data.optDouble("speaking", 0.0).toFloat()
        }

        return responseSuccess
    }

    fun initUserProfileData(response: String):Boolean {
        // Writes the full response body to the debug log before parsing it.
        Log.d("userProfile",response)
        var responseSuccess = false
        val data: JSONObject? = try {
            JSONObject(response).getJSONObject("data")
        } catch (e : JSONException){
            null
        }

        // Every listed field is overwritten. Keys the response lacks become "" through optString
        // or false through optBoolean rather than keeping their earlier values.
        if (data != null) {
            responseSuccess = true

            UserProfile.email = data.optString("email")
            UserProfile.dob = data.optString("dob")
            UserProfile.name = data.optString("name")
            UserProfile.avatar = data.optString("avatar")
            UserProfile.role = data.optString("role")
            UserProfile.gender = data.optString("gender")
            UserProfile.country = data.optString("country")
            UserProfile.city = data.optString("city")
            UserProfile.phone = data.optString("phone")
            UserProfile.placement_result = data.optString("placement_result")
            UserProfile.goal_level = data.optString("goal_level")
            UserProfile.certification_level = data.optString("certification_level")
            UserProfile.starting_date = data.optString("starting_date")
            UserProfile.duration = data.optString("duration")
            UserProfile.graduation_date = data.optString("graduation_date")
            UserProfile.duration_and_graduation_date = data.optString("duration_and_graduation_date")
            UserProfile.userPackage = data.optString("package")
            UserProfile.payment_method = data.optString("payment_method")
            UserProfile.singnup_date = data.optString("singnup_date")
            UserProfile.live_access = data.optBoolean("live_access")
            UserProfile.editables_avatars = data.optBoolean("editables_avatars")
            UserProfile.editables_name = data.optBoolean("editables_name")
            UserProfile.dial_code = data.optString("dial_code")
        }

        return responseSuccess
    }

    /**
     * Updates only dob, name, gender, country, city and phone. email, avatar and the other
     * UserProfile fields keep whatever initUserProfileData last stored.
     */
    fun editProfileData(response: String): Boolean {
        var responseSuccess = false
        val data: JSONObject? = try {
            JSONObject(response).getJSONObject("data")
        } catch (e : JSONException){
            null
        }

        if (data != null) {
            responseSuccess = true
            UserProfile.dob = data.optString("dob")
            UserProfile.name = data.optString("name")
            UserProfile.gender = data.optString("gender")
            UserProfile.country = data.optString("country")
            UserProfile.city = data.optString("city")
            UserProfile.phone = data.optString("phone")
        }

        return responseSuccess
    }

    /**
     * Called by initStudyProgressData with its "live" object. Returns one Session per array
     * element, in array order, and returns an empty list for a zero-length array.
     */
    fun getLiveSessionList(jsonLive: JSONObject): ArrayList<StudyProgress.Session> {
        val sessionList = ArrayList<StudyProgress.Session>()

        val sessionArr = jsonLive.optJSONArray("sessions")

        if (sessionArr.length() > 0){
            for (i in 0 until sessionArr.length()){
                // optJSONObject gives null for an element that is not an object, and that null is
                // handed to Session unchanged.
                val jsonSession = sessionArr.optJSONObject(i)
                val session = StudyProgress.Session(jsonSession)
                sessionList.add(session)
            }
        }

        return sessionList
    }

    /**
     * Called by initStudyProgressData with its "study" object. Returns one MasteryTest per
     * "mastery_test" element, in array order.
     */
    fun getStudyMasteryTestList(jsonStudy: JSONObject): ArrayList<StudyProgress.MasteryTest> {
        val masteryTestList = ArrayList<StudyProgress.MasteryTest>()

        val masteryTestArr = jsonStudy.optJSONArray("mastery_test")

        if (masteryTestArr.length() > 0){
            for (i in 0 until masteryTestArr.length()){
                val jsonMasteryTest = masteryTestArr.optJSONObject(i)
                val masteryTest = StudyProgress.MasteryTest(jsonMasteryTest)
                masteryTestList.add(masteryTest)
            }
        }

        return masteryTestList
    }

    /**
     * "message" wins when it is non-empty, and otherwise "error" is used. For example,
     * {"message":"","error":"x"} gives "x", a body with neither key gives "", and text that is not
     * JSON gives "Connection Failure".
     */
    fun getErrorMessageFromJSON(response: String): String {
        Log.d("JSONParser","response: $response")
        var errorMessage = ""
        val jsonObject: JSONObject? = try {
            JSONObject(response)
        } catch (e : JSONException){
            null
        }

        if (jsonObject != null){
            errorMessage = if (jsonObject.optString("message").isNotEmpty()){
                jsonObject.optString("message")
            } else{
                jsonObject.optString("error")
            }
        } else{
            errorMessage = "Connection Failure"
        }

        return errorMessage
    }

    /**
     * When the text is not JSON, all three fields are "". optString converts non-string values to
     * text, so an array under "errors" arrives as its JSON string.
     */
    fun getChangePasswordResponseFromJSON(response: String): ChangePasswordResponse {
        Log.d("JSONParser","response: $response")

        val jsonObject: JSONObject? = try {
            JSONObject(response)
        } catch (e : JSONException){
            null
        }

        val errors = jsonObject?.optString("errors") ?: ""
        val message = jsonObject?.optString("message") ?: ""
        val status = jsonObject?.optString("status") ?: ""

        return ChangePasswordResponse(errors,message,status)
    }

    /**
     * A missing "data" key or a non-array "data" value yields an empty list. Elements are read
     * with optJSONObject, so a non-object entry becomes a Banner built from null.
     */
    fun getBannerListFromJSON(response: String): ArrayList<Banner> {
        val bannerList = ArrayList<Banner>()
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val jsonBanner = jsonArray.optJSONObject(i)

                val banner = Banner(jsonBanner)
                bannerList.add(banner)
            }
        }
        return bannerList
    }

    /**
     * Flattens three levels: categories, then their "data_category" entries, then each entry's
     * "media_files". Each Media joins category_code from the first level, language fields from the
     * second level and file fields from the third. For example, two categories each holding one
     * entry with three files give six Media.
     */
    fun getMediaListFromJSON(response: String): ArrayList<Media> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val mediaList = ArrayList<Media>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val jsonCategory = jsonArray.optJSONObject(i)
                // category data
                if (jsonCategory != null) {
                    val jsonDataCategory = jsonCategory.optJSONArray("data_category")
                    if (jsonDataCategory != null && jsonDataCategory.length() > 0){
                        for (j in 0 until jsonDataCategory.length()){
                            val jsonCategoryData = jsonDataCategory.optJSONObject(j)
                            // media data
                            if (jsonCategoryData != null) {
                                // getJSONArray throws JSONException when "media_files" is absent
                                // or is not an array. This call is outside the try, so the
                                // exception propagates to the caller.
                                val jsonMediaFiles = jsonCategoryData.getJSONArray("media_files")
                                if (jsonMediaFiles != null && jsonMediaFiles.length() > 0){
                                    for (k in 0 until jsonMediaFiles.length()){
                                        val jsonMedia = jsonMediaFiles.optJSONObject(k)

                                        // media
                                        val media = Media()
                                        media.id = jsonMedia.optString("id")
                                        // The same category_code is copied onto every Media found
                                        // under that category.
                                        media.mediaCategoryCode = jsonCategory.optString("category_code")
                                        media.mediaLanguageCode = jsonCategoryData.optString("language_code")
                                        media.language = jsonCategoryData.optString("language")
                                        media.title = jsonMedia.optString("title")
                                        media.path = jsonMedia.optString("path")
                                        media.link = jsonMedia.optString("link")
                                        media.thumbnail = jsonMedia.optString("thumbnail")

                                        mediaList.add(media)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return mediaList
    }

    /**
     * Builds one Apps per element of the "data" array, in order, and returns an empty list when
     * "data" is missing or not an array.
     */
    fun getAppsListFromJSON(response: String): ArrayList<Apps> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val appsList = ArrayList<Apps>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val jsonApp = jsonArray.optJSONObject(i)

                val app = Apps(jsonApp)
                appsList.add(app)
            }
        }
        return appsList
    }

    /**
     * Needs a "store" object that holds a "ZN" array. If either one is missing, the result is an
     * empty list rather than an exception.
     */
    fun getStoreListFromJSON(response: String): ArrayList<Store> {
        val jsonObject: JSONObject? = try {
            JSONObject(response).getJSONObject("store")
        } catch (e: JSONException){
            null
        }

        val storeLinkList = ArrayList<Store>()
        if (jsonObject != null){
            val jsonArray: JSONArray? = try {
                jsonObject.getJSONArray("ZN")
            } catch (e: JSONException){
                null
            }

            if (jsonArray != null && jsonArray.length() > 0){
                for (i in 0 until jsonArray.length()){
                    val jsonStoreLink = jsonArray.optJSONObject(i)

                    val store = Store(jsonStoreLink)
                    storeLinkList.add(store)
                }
            }
        }

        return storeLinkList
    }

    /**
     * The loop reads elements with getJSONObject, which is outside the try, so an element that is
     * not an object throws to the caller. When "data" is missing or empty, the result is "".
     */
    @Throws(JSONException::class)
    fun getMediaLanguageListString(response: String): String {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        var mediaLanguageCodes: String = ""
        if (jsonArray != null && jsonArray.length() > 0){
            // Each code is followed by a comma, so three entries "a", "b" and "c" give "a,b,c,".
            for (i in 0 until jsonArray.length()){
                val jsonMediaLanguage = jsonArray.getJSONObject(i)

                val code = MediaLanguage(jsonMediaLanguage).code

                mediaLanguageCodes += "$code,"
            }
        }
        return mediaLanguageCodes
    }

    /**
     * Unlike the optJSONObject-based builders, this one uses getJSONObject for each element, so a
     * non-object entry throws instead of producing a model built from null.
     */
    fun getMediaLanguageList(response: String): ArrayList<MediaLanguage> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val mediaLanguageList = ArrayList<MediaLanguage>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val jsonMediaLanguage = jsonArray.getJSONObject(i)

                val mediaLanguage = MediaLanguage(jsonMediaLanguage)
                mediaLanguageList.add(mediaLanguage)
            }
        }
        return mediaLanguageList
    }

    /**
     * Builds one Certificate per "data" element, in order. A missing or non-array "data" value
     * gives an empty list.
     */
    fun getCertificateListFromJSON(response: String): ArrayList<Certificate> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val certificateList = ArrayList<Certificate>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val jsonCertificate = jsonArray.optJSONObject(i)

                val certificate = Certificate(jsonCertificate)
                certificateList.add(certificate)
            }
        }
        return certificateList
    }

    /**
     * Builds one ProfileRequirement per "data" element, in order. A non-object element passes null
     * to the constructor.
     */
    fun getProfileRequirementFromJSON(response: String): ArrayList<ProfileRequirement> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val requirementList = ArrayList<ProfileRequirement>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val json = jsonArray.optJSONObject(i)

                val requirement = ProfileRequirement(json)
                requirementList.add(requirement)
            }
        }
        return requirementList
    }

    /**
     * Builds one Country per "data" element, in order. Text that is not JSON, or a missing "data"
     * array, gives an empty list.
     */
    fun getCountriesListFromJSON(response: String): ArrayList<Country> {
        val jsonArray: JSONArray? = try {
            JSONObject(response).getJSONArray("data")
        } catch (e: JSONException){
            null
        }

        val countryList = ArrayList<Country>()
        if (jsonArray != null && jsonArray.length() > 0){
            for (i in 0 until jsonArray.length()){
                val json = jsonArray.optJSONObject(i)

                val country = Country(json)
                countryList.add(country)
            }
        }
        return countryList
    }
}
