/*
 * Reads a fixed set of query parameters from a deep link URI once, at construction, and repackages
 * them as string extras. Each access to intentExtra logs the values and builds a fresh Intent. The
 * Intent uses the same key names as the query parameters, so values pass through unchanged.
 */
package com.welranor.myneoapp.util

import android.content.Intent
import android.net.Uri
import android.util.Log

class DeepLinkUtil(data: Uri) {
    private var action : String?
    private var email : String?
    private var token : String?
    private var country: String?
    private var sessionType: String?
    private var sessionId: String?
    private var sessionToken: String?
    private var sessionScreenSharing: String?
    private var apiKey: String?
    private var coachName: String?
    private var studentName: String?
    private var timer: String?

    init {
        // The query carries tokens and keys, so only the link without it is logged
        Log.d("deepLink", data.buildUpon().clearQuery().build().toString())
        // getQueryParameter returns the decoded first value, or null when the parameter is absent,
        // so any of these fields may be null.
        action = data.getQueryParameter("action")
        email = data.getQueryParameter("email")
        token = data.getQueryParameter("sso_token")
        country = data.getQueryParameter("sso_country")
        sessionType = data.getQueryParameter("session_type")
        sessionId = data.getQueryParameter("session_id")
        sessionToken = data.getQueryParameter("session_token")
        sessionScreenSharing = data.getQueryParameter("screensharing_id")
        apiKey = data.getQueryParameter("api_key")
        coachName = data.getQueryParameter("coachname")
        studentName = data.getQueryParameter("studentname")
        timer = data.getQueryParameter("totalsecond")
    }

    val intentExtra: Intent get() {
        Log.d("deepLinkUtil", "action: $action")
        // Tokens are logged only as *** or null, and api_key is not logged at all.
        Log.d("deepLinkUtil", "email: $email" +
                "\ntoken: ${if (token == null) null else "***"}" +
                "\ncountry: $country")
        Log.d("deepLinkUtil", "session type: $sessionType" +
                "\nsession id: $sessionId" +
                "\nsession token: ${if (sessionToken == null) null else "***"}" +
                "\nsession sharing: $sessionScreenSharing" +
                "\ncoach name: $coachName" +
                "\nstudent name: $studentName " +
                "\ntimer: $timer")
        // The Intent has no action or component, so only its extras carry data. Absent parameters
        // are stored as null extras.
        val intent = Intent()
        intent.putExtra("action", action)
        intent.putExtra("email", email)
        intent.putExtra("sso_token", token)
        intent.putExtra("sso_country", country)

        intent.putExtra("coachname", coachName)
        intent.putExtra("studentname", studentName)
        intent.putExtra("session_type", sessionType)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("session_token", sessionToken)
        intent.putExtra("screensharing_id", sessionScreenSharing)

        intent.putExtra("api_key", apiKey)
        intent.putExtra("totalsecond", timer)

        return intent
    }
}
