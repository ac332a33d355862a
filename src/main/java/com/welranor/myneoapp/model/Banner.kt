/*
 * Builds a banner from a JSON object; missing keys give 0 or empty strings, and the "image" key
 * fills image_url.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

class Banner(jsonObject: JSONObject) {

    var id:Int = 0;
    var title = "";
    var image_url = "";
    var url = "";
    var description = "";


    init {
        id = jsonObject.optInt("id");
        title = jsonObject.optString("title")
        image_url = jsonObject.optString("image")
        url = jsonObject.optString("url");
        description = jsonObject.optString("description");
    }
}
