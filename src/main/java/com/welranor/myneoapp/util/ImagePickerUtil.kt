package com.welranor.myneoapp.util

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

import androidx.fragment.app.Fragment

/**
 * Starts the camera or the gallery for a result. The result comes back to the fragment when one is
 * given, else to the activity: request code REQUEST_SD_CARD carries the picked image's content Uri,
 * REQUEST_CAMERA the photo as the "data" bitmap extra.
 */
class ImagePickerUtil private constructor(private val activity: Activity, private val fragment: Fragment?) {

    companion object {
        const val REQUEST_CAMERA = 1
        const val REQUEST_SD_CARD = 2

        fun getInstance(activity: Activity, fragment: Fragment?): ImagePickerUtil {
            return ImagePickerUtil(activity, fragment)
        }
    }

    fun startCameraPickerActivity() {
        startForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
    }

    fun startSDCardPickerActivity() {
        startForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), REQUEST_SD_CARD)
    }

    private fun startForResult(intent: Intent, requestCode: Int) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
