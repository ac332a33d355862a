/*
 * Chat message model that Gson maps to a type plus a nested data object carrying the sender's
 * name, the text and a coach flag.
 */
package com.welranor.myneoapp.model

import com.google.gson.annotations.SerializedName

class Message {
    @SerializedName("type")
    var type: String = ""

    @SerializedName("data")
    var data: DataMessage? = null

    constructor(type: String, data: DataMessage?) {
        this.type = type
        this.data = data
    }

    class DataMessage {
        @SerializedName("name")
        var name: String = ""

        @SerializedName("message")
        var message: String = ""

        @SerializedName("isCoach")
        var isCoach: Boolean = false

        constructor(name: String, message: String, isCoach: Boolean) {
            this.name = name
            this.message = message
            this.isCoach = isCoach
        }
    }
}
