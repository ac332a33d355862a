/*
 * Reads a profile step's action and step name from JSON; equality compares only the source object.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

data class ProfileRequirement(val jsonObject: JSONObject) {
    var action: String = ""
    var stepName: String = ""

    init {
        this.action = jsonObject.optString("action")
        this.stepName = jsonObject.optString("step_name")
    }
}
