/*
 * Builds a store entry from JSON by reading name, link and image URL with optString.
 */
package com.welranor.myneoapp.model

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

class Store(jsonObject: JSONObject) {
    /**
     * These keys matter only to Gson; the init block reads the same keys itself.
     */
    @SerializedName("name")
    var name: String = ""
    @SerializedName("link")
    var link: String = ""
    @SerializedName("image_url")
    var image_url: String = ""

    init {
        this.name = jsonObject.optString("name")
        this.link = jsonObject.optString("link")
        this.image_url = jsonObject.optString("image_url")
    }
}
