/*
 * Shows a custom-layout toast whose views are inflated once in init and restyled by each builder
 * call. buildToast and getMessageToastRunnable both set the message, pick background, icon and
 * title from the type code, and set duration and top full-width placement. The first returns the
 * toast itself for chaining a show call, and the second returns a Runnable that shows it later.
 * Both change the same views, so the last call made before showing decides what appears.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welranor.myneoapp.R

class MessageToast(context: Context) : Toast(context) {

    private val txtTitle: TextView
    private val txtMessage: TextView
    private val imgIcon: ImageView
    private val bgLayout: View

    companion object {
        /**
         * ERROR, ALERT and SUCCESS are the type codes matched in both builders, while SHORT and
         * LONG pass through Toast's own duration constants.
         */
        val ERROR = 0
        val ALERT = 1
        val SUCCESS = 2
        val SHORT = Toast.LENGTH_SHORT
        val LONG = Toast.LENGTH_LONG
    }

    init {
        // The inflated layout becomes the toast's view, and the four views found in it are the
        // ones each builder call restyles.
        val toastLayout: View = LayoutInflater.from(context).inflate(R.layout.layout_toast, null)
        txtTitle = toastLayout.findViewById(R.id.txtTitle)
        txtMessage = toastLayout.findViewById(R.id.txtMessage)
        imgIcon = toastLayout.findViewById(R.id.imgIcon)
        bgLayout = toastLayout.findViewById(R.id.bgLayout)
        view = toastLayout
    }

    fun buildToast(
        message: String, type: Int, duration: Int
    ): MessageToast {
        txtMessage.text = message
        // A type outside 0 to 2 matches no branch, so the title, icon and background keep their
        // layout defaults or whatever an earlier call set.
        if (type == ERROR) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_red)
            imgIcon.setImageResource(R.drawable.ico_error)
            txtTitle.text = "Error!"
        } else if (type == ALERT) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_orange)
            imgIcon.setImageResource(R.drawable.ico_warning)
            txtTitle.text = "Alert!"
        } else if (type == SUCCESS) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_green)
            imgIcon.setImageResource(R.drawable.ico_success)
            txtTitle.text = "Info."
        }
        setDuration(duration)
        // FILL_HORIZONTAL together with TOP stretches the toast across the screen width at the top
        // edge, with zero offsets.
        setGravity(Gravity.FILL_HORIZONTAL or Gravity.TOP, 0, 0)
        return this
    }

    fun getMessageToastRunnable(
        message: String, type: Int, duration: Int
    ): Runnable {
        txtMessage.text = message
        if (type == ERROR) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_red)
            imgIcon.setImageResource(R.drawable.ico_error)
            txtTitle.text = "Error!"
        } else if (type == ALERT) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_orange)
            imgIcon.setImageResource(R.drawable.ico_warning)
            txtTitle.text = "Alert!"
        } else if (type == SUCCESS) {
            bgLayout.setBackgroundResource(R.drawable.bg_rounded_border_green)
            imgIcon.setImageResource(R.drawable.ico_success)
            txtTitle.text = "Info."
        }
        setDuration(duration)
        setGravity(Gravity.FILL_HORIZONTAL or Gravity.TOP, 0, 0)
        // The Runnable holds this same instance, so a builder call made before it runs changes
        // what it shows.
        return Runnable { this@MessageToast.show() }
    }

}
