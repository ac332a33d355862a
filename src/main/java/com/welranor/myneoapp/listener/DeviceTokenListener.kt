/*
 * Callbacks for setting the device token, where success reports a type string.
 */
package com.welranor.myneoapp.listener

interface DeviceTokenListener {
    fun onSetDeviceTokenStart()
    fun onSetDeviceTokenFailure(message: String)
    fun onSetDeviceTokenSuccess(type : String)
}
