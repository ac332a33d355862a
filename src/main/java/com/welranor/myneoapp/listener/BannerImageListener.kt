/*
 * Callbacks for loading a banner image, delivering a Bitmap on success.
 */
package com.welranor.myneoapp.listener

import android.graphics.Bitmap

interface BannerImageListener {
    fun onGetBannerImageStart()
    fun onGetBannerImageFailure(message: String)
    fun onGetBannerImageSuccess(bitmap: Bitmap)
}
