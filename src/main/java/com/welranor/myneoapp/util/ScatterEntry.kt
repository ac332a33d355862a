/*
 * Pairs a colour with either a drawable resource id or a bitmap. The one not given stays 0 or
 * null, and no field can be changed from outside.
 */
package com.welranor.myneoapp.util

import android.graphics.Bitmap

class ScatterEntry {
    var color: Int = 0
        private set
    var imgRes : Int = 0
        private set
    var bitmap : Bitmap? = null
        private set

    constructor(color: Int, imgRes:Int) {
        this.color = color
        this.imgRes = imgRes
    }

    constructor(color: Int, bitmap: Bitmap) {
        this.color = color
        this.bitmap = bitmap
    }

}
