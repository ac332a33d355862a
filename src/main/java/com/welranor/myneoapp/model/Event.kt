/*
 * Turns a JSON object holding "upcoming" and "recent" event arrays into two lists of EventData,
 * filled once in the init block. Each EventData copies id, title, description, image, dates and
 * url from one array element, with missing keys leaving empty strings. Both lists are public
 * mutable fields, so callers may change them after parsing.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

/**
 * Each list stays empty when its key is absent or null; parsed entries keep the array's order.
 */
class Event(jsonObject: JSONObject) {
    var upcoming = ArrayList<EventData>()
    var recent = ArrayList<EventData>()

    class EventData {
        var title = ""
        var description = ""
        var image = ""
        var start_date = ""
        var end_date = ""
        var url = ""
        var id = 0

        constructor(jsonObject: JSONObject) {
            // optInt gives 0 when the element has no id.
            this.id = jsonObject.optInt("id")
            this.title = jsonObject.optString("title")
            this.description = jsonObject.optString("description")
            this.image = jsonObject.optString("image")
            this.start_date = jsonObject.optString("start_date")
            this.end_date = jsonObject.optString("end_date")
            this.url = jsonObject.optString("url")
        }
    }

    init {
        // isNull is true both when the key is missing and when it holds JSON null, so one check
        // covers both cases.
        if (!jsonObject.isNull("upcoming")) {
            var array = jsonObject.optJSONArray("upcoming")

            var i = 0
            while (i < array.length()) {
                var event = EventData(array.optJSONObject(i))
                upcoming.add(event)
                i++
            }
        }

        // Same steps as for upcoming, filling the recent list instead.
        if (!jsonObject.isNull("recent")) {
            var array = jsonObject.optJSONArray("recent")

            var i = 0
            while (i < array.length()) {
                var event = EventData(array.optJSONObject(i))
                recent.add(event)
                i++
            }
        }
    }
}
