/*
 * Gson-mapped app version record: each field is filled from the JSON key in its SerializedName
 * annotation, and stores arrive as a list under the key "ZN".
 */
package com.welranor.myneoapp.version

import com.welranor.myneoapp.model.Store
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class AppVersion {
    @SerializedName("version")
    var version = 0
    @SerializedName("version_name")
    var versionName = ""
    @SerializedName("status")
    var status = ""
    @SerializedName("date")
    var date: String? = null
    @SerializedName("message")
    var message = ""
    @SerializedName("store")
    var store: Stores? = null

    class Stores {
        @SerializedName("ZN")
        var zn: ArrayList<Store>? = null
    }
}
