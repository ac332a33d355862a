/*
 * Keeps the signed-in session and user settings in one private SharedPreferences file, so they
 * outlive the process. Every setter writes through the single editor made in init and calls
 * commit(), which writes synchronously before returning. Getters read the same file and fall back
 * to fixed defaults when a key is missing. Login state uses three keys (token, username and the
 * login flag), which can be written together or in two steps; logging out clears only some of
 * them. The media language choice is stored twice: as per-language flags and as a comma-joined
 * code string built from those flags.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.content.SharedPreferences

class SessionManager(var context: Context) {
    var pref: SharedPreferences
    /**
     * Created once and reused by every setter, so all setters share pending puts; each setter
     * commits its own puts before it returns.
     */
    var editor: SharedPreferences.Editor
    /**
     * Read only in init, so changing it later does not reopen the file.
     */
    var PRIVATE_MODE = Context.MODE_PRIVATE

    private val PERMISSION_REQUIRED = "permissionRequired"
    private val PREF_NAME = "MyNeo"
    private val IS_LOGIN = "isLoggedIn"
    private val USERNAME = "username"
    private val TOKEN = "token"
    private val SERVER = "server"
    private val IS_WALKTHROUGH_DONE = "isWalkthroughDone"
    private val IS_DEFAULT_MEDIA_LANGUAGE = "isDefaultMediaLanguage"
    private val APP_LANGUAGE = "appLanguage"
    private val EN = "EN"
    /**
     * Fallback used when no media language string has been saved; it holds eleven codes, and
     * several of them are never written by the flag overload of setMediaLanguage.
     */
    private val DEFAULT_MEDIA_LANGUAGE = "ARA,FRE,THA,VNM,CHI,ENG,POR,IND,CZR,ITA,OTH"
    private val MEDIA_LANGUAGE = "mediaLanguage"
    private val MEDIA_LANGUAGE_ENGLISH = "mediaLanguageEnglish"
    private val MEDIA_LANGUAGE_CHINESE = "mediaLanguageChinese"
    private val MEDIA_LANGUAGE_SPANISH = "mediaLanguageSpanish"
    private val MEDIA_LANGUAGE_TURKISH = "mediaLanguageTurkish"
    private val MEDIA_LANGUAGE_PORTUGUESE = "mediaLanguagePortuguese"
    private val MEDIA_LANGUAGE_JAPANESE = "mediaLanguageJapanese"
    private val MEDIA_LANGUAGE_INDONESIA = "mediaLanguageIndonesia"
    private val MEDIA_LANGUAGE_CHECHREPUBLIC = "mediaLanguageChechRepublic"
    private val MEDIA_LANGUAGE_ITALIAN = "mediaLanguageItalian"


    init {
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref.edit()
    }

    // Callers read (and set) these as properties as well as through the functions below.
    var server: String
        @JvmName("server") get() = getServer()
        @JvmName("server") set(value) = setServer(value)
    var appLanguage: String
        @JvmName("appLanguage") get() = getAppLanguage()
        @JvmName("appLanguage") set(value) = setAppLanguage(value)
    var isDefaultMediaLanguage: Boolean
        get() = getIsDefaultMediaLanguage()
        set(value) = setIsDefaultMediaLanguage(value)
    val token: String @JvmName("token") get() = getToken()
    val username: String @JvmName("username") get() = getUsername()
    val serverGLorCN: String @JvmName("serverGLorCN") get() = getServerGLorCN()
    val serverName: String @JvmName("serverName") get() = getServerName()
    val mediaLanguageString: String @JvmName("mediaLanguageString") get() = getMediaLanguageString()
    val isLogin: Boolean get() = getIsLogin()
    val isWalkthroughDone: Boolean get() = getIsWalkthroughDone()
    val isMediaLanguageEnglish: Boolean get() = getIsMediaLanguageEnglish()
    val isMediaLanguageChinese: Boolean get() = getIsMediaLanguageChinese()
    val isMediaLanguageSpanish: Boolean get() = getIsMediaLanguageSpanish()
    val isMediaLanguageTurkish: Boolean get() = getIsMediaLanguageTurkish()
    val isMediaLanguagePotuguese: Boolean get() = getIsMediaLanguagePotuguese()
    val isMediaLanguageJapanese: Boolean get() = getIsMediaLanguageJapanese()
    val isMediaLanguageIndonesia: Boolean get() = getIsMediaLanguageIndonesia()
    val isMediaLanguageChechRepublic: Boolean get() = getIsMediaLanguageChechRepublic()
    val isMediaLanguageItalian: Boolean get() = getIsMediaLanguageItalian()

    /**
     * Writes the token, username and login flag in one commit, so the three are saved together.
     */
    fun createLoginSession(token: String, username: String) {
        editor.putString(USERNAME, username)
        editor.putBoolean(IS_LOGIN, true)
        editor.putString(TOKEN, token)
        editor.commit()
    }

    /**
     * Stores the credentials without setting the login flag, so getIsLogin stays false until
     * setIsLogin or createLoginSession runs.
     */
    fun saveCredentials(token: String, username: String) {
        editor.putString(TOKEN, token)
        editor.putString(USERNAME, username)
        editor.commit()
    }

    fun setIsLogin() {
        editor.putBoolean(IS_LOGIN, true)
        editor.commit()
    }

    /**
     * Username, app language, walkthrough, permission and media language settings survive logout.
     * Once the server key is removed, getServer returns "" and getServerGLorCN falls back to "GL".
     */
    fun logOut() {
        editor.remove(IS_LOGIN)
        editor.remove(TOKEN)
        editor.remove(SERVER)
        editor.commit()
    }

    fun setIsWalkthroughDone(isWalkThroughDone: Boolean) {
        editor.putBoolean(IS_WALKTHROUGH_DONE, isWalkThroughDone)
        editor.commit()
    }

    fun setIsDefaultMediaLanguage(isDefaultMediaLanguage: Boolean) {
        editor.putBoolean(IS_DEFAULT_MEDIA_LANGUAGE, isDefaultMediaLanguage)
        editor.commit()
    }

    fun setAppLanguage(appLanguage: String) {
        editor.putString(APP_LANGUAGE, appLanguage)
        editor.commit()
    }

    /**
     * Normalises the input to one of two stored codes: "china" or "Cn" become "CN", and any other
     * input, including "", becomes "GL".
     */
    fun setServer(server: String) {
        val upperServer = server.toUpperCase()
        if (upperServer == "CHINA" || upperServer == "CN") {
            editor.putString(SERVER, "CN")
            editor.commit()
        } else {
            editor.putString(SERVER, "GL")
            editor.commit()
        }
    }

    fun getServer(): String {
        // A missing key reads as "", never null, because the default passed in is non-null.
        return pref.getString(SERVER, "")!!
    }

    fun getServerName(): String {
        // Only "CN" or "CHINA" map to "CN"; "GL", "" and anything else give "ROW". The test is the
        // same as in getServerGLorCN, which differs only in its fallback text.
        var serverName = "ROW"
        if (getServer() == "CHINA" || getServer() == "CN") serverName = "CN"
        return serverName
    }

    fun getServerGLorCN(): String {
        var serverName = "GL"
        if (getServer() == "CHINA" || getServer() == "CN") serverName = "CN"
        return serverName
    }

    /**
     * Defaults to true, so permission counts as required until setIsPermissionRequired(false) has
     * been stored.
     */
    fun getIsPermissionRequired(): Boolean {
        return pref.getBoolean(PERMISSION_REQUIRED, true)
    }

    fun getAppLanguage(): String {
        return pref.getString(APP_LANGUAGE, "")!!
    }

    fun getIsWalkthroughDone(): Boolean {
        return pref.getBoolean(IS_WALKTHROUGH_DONE, false)
    }

    fun getIsDefaultMediaLanguage(): Boolean {
        return pref.getBoolean(IS_DEFAULT_MEDIA_LANGUAGE, true)
    }

    fun getUsername(): String {
        return pref.getString(USERNAME, "")!!
    }

    fun getToken(): String {
        return pref.getString(TOKEN, "")!!
    }

    fun getIsLogin(): Boolean {
        return pref.getBoolean(IS_LOGIN, false)
    }

    fun getIsMediaLanguageEnglish(): Boolean {
        // English is the only language flag that defaults to true, so an empty file reports
        // English on and every other language off.
        return pref.getBoolean(MEDIA_LANGUAGE_ENGLISH, true)
    }

    fun getIsMediaLanguageChinese(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_CHINESE, false)
    }

    fun getIsMediaLanguageSpanish(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_SPANISH, false)
    }

    fun getIsMediaLanguageTurkish(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_TURKISH, false)
    }

    fun getIsMediaLanguagePotuguese(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_PORTUGUESE, false)
    }

    fun getIsMediaLanguageJapanese(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_JAPANESE, false)
    }

    fun getIsMediaLanguageIndonesia(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_INDONESIA, false)
    }

    fun getIsMediaLanguageChechRepublic(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_CHECHREPUBLIC, false)
    }

    fun getIsMediaLanguageItalian(): Boolean {
        return pref.getBoolean(MEDIA_LANGUAGE_ITALIAN, false)
    }

    fun setMediaLanguage(
        english: Boolean,
        chinese: Boolean,
        spanish: Boolean,
        turkish: Boolean,
        portuguese: Boolean,
        japanese: Boolean,
        indonesia: Boolean,
        chechRepublic: Boolean,
        italian: Boolean
    ) {
        editor.putBoolean(MEDIA_LANGUAGE_ENGLISH, english)
        editor.putBoolean(MEDIA_LANGUAGE_CHINESE, chinese)
        editor.putBoolean(MEDIA_LANGUAGE_SPANISH, spanish)
        editor.putBoolean(MEDIA_LANGUAGE_TURKISH, turkish)
        editor.putBoolean(MEDIA_LANGUAGE_PORTUGUESE, portuguese)
        editor.putBoolean(MEDIA_LANGUAGE_JAPANESE, japanese)
        editor.putBoolean(MEDIA_LANGUAGE_INDONESIA, indonesia)
        editor.putBoolean(MEDIA_LANGUAGE_CHECHREPUBLIC, chechRepublic)
        editor.putBoolean(MEDIA_LANGUAGE_ITALIAN, italian)
        // Builds the code string in a fixed order, with a trailing comma after each code. For
        // example, english and japanese true gives "ENG,JPN,". If every flag is false, "" is
        // stored, and because the key now exists, that empty value replaces DEFAULT_MEDIA_LANGUAGE
        // on later reads.
        var mediaLanguage = ""
        if (english) mediaLanguage += "ENG,"
        if (chinese) mediaLanguage += "CHI,"
        if (spanish) mediaLanguage += "SPA,"
        if (turkish) mediaLanguage += "TUR,"
        if (portuguese) mediaLanguage += "POR,"
        if (japanese) mediaLanguage += "JPN,"
        if (indonesia) mediaLanguage += "IND,"
        if (chechRepublic) mediaLanguage += "CZR,"
        if (italian) mediaLanguage += "ITA,"
        editor.putString(MEDIA_LANGUAGE, mediaLanguage)
        editor.commit()
    }

    /**
     * Stores the string exactly as given and leaves the per-language flags unchanged, so the flags
     * and the string can disagree afterwards.
     */
    fun setMediaLanguage(mediaLanguage: String) {
        editor.putString(MEDIA_LANGUAGE, mediaLanguage)
        editor.commit()
    }

    fun setIsPermissionRequired(permissionRequired: Boolean) {
        editor.putBoolean(PERMISSION_REQUIRED, permissionRequired)
        editor.commit()
    }

    fun getMediaLanguageArray(): List<String> {
        // When nothing has been saved, this splits the default into its eleven codes.
        val mediaLanguage = pref.getString(MEDIA_LANGUAGE, DEFAULT_MEDIA_LANGUAGE)!!
        return mediaLanguage.split(",")
    }

    fun getMediaLanguageString(): String {
        // Removes one trailing comma: a stored "ENG,JPN," returns "ENG,JPN", and an unsaved key
        // returns the default unchanged.
        var mediaLanguage = pref.getString(MEDIA_LANGUAGE, DEFAULT_MEDIA_LANGUAGE)!!
        if (mediaLanguage.endsWith(","))
            mediaLanguage = mediaLanguage.substring(0, mediaLanguage.length - 1)
        return mediaLanguage
    }

}
