/*
 * Callbacks for loading event data, where success delivers a single Event.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Event

interface EventDataListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(event: Event)
}
