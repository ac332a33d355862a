/*
 * A single shared, replaceable list of banners for the whole process.
 */
package com.welranor.myneoapp.model

object BannerList {
    var listBanner: ArrayList<Banner> = ArrayList()
}
