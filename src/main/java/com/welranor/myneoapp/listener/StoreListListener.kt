/*
 * Callbacks for loading stores, where success delivers a version name alongside the Store list.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Store

import java.util.ArrayList

interface StoreListListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(versionName: String, storeList: ArrayList<Store>)
}
