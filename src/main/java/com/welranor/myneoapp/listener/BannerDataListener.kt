/*
 * Callbacks for loading banner data: start, failure message, or the resulting banner list.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Banner

import java.util.ArrayList

interface BannerDataListener {
    fun onGetBannerDataStart()
    fun onGetBannerDataFailure(message: String)
    fun onGetBannerDataSuccess(bannerList : ArrayList<Banner>)
}
