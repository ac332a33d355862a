/*
 * Copies a country's name, dial code, currency and ISO code out of one JSON object at
 * construction; missing keys leave empty strings.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

/**
 * Data-class equality and hashCode use only jsonObject, not the copied fields.
 */
data class Country(val jsonObject: JSONObject) {
    var name: String = ""
    var dialCode: String = ""
    var currency: String = ""
    var countryIso: String = ""

    init {
        this.name = jsonObject.optString("name")
        this.dialCode = jsonObject.optString("dial_code")
        this.currency = jsonObject.optString("currency")
        this.countryIso = jsonObject.optString("country_iso")
    }
}
