/*
 * Reads a media language's id, name and code from JSON, leaving empty strings for missing keys.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

class MediaLanguage(jsonObject: JSONObject) {
    var id = ""
    var name = ""
    var code = ""

    init {
        this.id = jsonObject.optString("id")
        this.name = jsonObject.optString("name")
        this.code = jsonObject.optString("code")
    }
}
