/*
 * Builds one app entry from a JSON object, copying each value by its key.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

class Apps(jsonObject: JSONObject) {
    var id:Int = 0
    var name="";
    var link_store = "";
    var china_link_store = ""
    var direct_link = "";
    var desc = "";
    var appPackage = "";
    var url_scheme = "";
    var images = "";
    var thumbnail = "";
    var application_os_id=0;

    /**
     * optInt and optString do not throw on a missing key: an absent number becomes 0 and an absent
     * string becomes empty, so every field is set. The JSON key "package" is stored in appPackage.
     */
    init{
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name")
        link_store = jsonObject.optString("link_store")
        china_link_store = jsonObject.optString("china_link_store")
        direct_link = jsonObject.optString("direct_link")
        desc = jsonObject.optString("desc")
        appPackage = jsonObject.optString("package")
        url_scheme = jsonObject.optString("url_scheme")
        images = jsonObject.optString("images")
        thumbnail = jsonObject.optString("thumbnail")
        application_os_id = jsonObject.optInt("application_os_id")
    }
}
