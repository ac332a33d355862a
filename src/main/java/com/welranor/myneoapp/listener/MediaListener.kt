/*
 * Callbacks for loading media, where success delivers the list of Media items.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Media

import java.util.ArrayList

interface MediaListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(mediaList: ArrayList<Media>)
}
