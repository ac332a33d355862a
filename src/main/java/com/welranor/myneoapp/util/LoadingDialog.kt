package com.welranor.myneoapp.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup

import com.welranor.myneoapp.R

/**
 * A spinner shown over the screen while a request runs. It cannot be cancelled by the user: the
 * caller dismisses it when the request reports back, from any thread (Dialog posts a dismiss made
 * off its own thread to it).
 */
class LoadingDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_loading_dialog)
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
    }
}
