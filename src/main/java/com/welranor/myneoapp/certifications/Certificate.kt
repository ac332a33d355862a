/*
 * Holds one certificate record. The name-only constructor sets just certLevel and leaves
 * downloadUrl uninitialized. The JSON constructor fills every field with optString, giving empty
 * strings for missing keys, and throws through !! when download_url is not an object.
 */
package com.welranor.myneoapp.certifications

import org.json.JSONObject

class Certificate {

    lateinit var downloadUrl: DownloadUrl
    var issueCertStatus: String = ""
    var issueCertDate: String  = ""
    var certLevel: String  = ""

    constructor(name : String) {
        this.certLevel = name
    }

    constructor(jsonObject: JSONObject) {
        this.issueCertStatus = jsonObject.optString("issue_cert_status")
        this.issueCertDate = jsonObject.optString("issue_cert_date")
        this.certLevel = jsonObject.optString("cert_level")
        this.downloadUrl = DownloadUrl(jsonObject.optJSONObject("download_url")!!)
    }

    class DownloadUrl(val jsonObject: JSONObject) {
        var pdf: String = jsonObject.optString("pdf")
        var image: String = jsonObject.optString("image")
    }
}
