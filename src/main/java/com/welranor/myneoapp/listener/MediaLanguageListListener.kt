/*
 * Callbacks for loading media languages, where success delivers the MediaLanguage list.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.MediaLanguage

import java.util.ArrayList

interface MediaLanguageListListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(mediaLanguageList: ArrayList<MediaLanguage>)
}
