/*
 * Mutable holder for one media item; every field starts empty.
 */
package com.welranor.myneoapp.model

class Media {
    var id = ""
    var mediaCategoryCode = ""
    var mediaLanguageCode = ""
    var language = ""
    var title = ""
    var path = ""
    var link = ""
    var thumbnail = ""
}
