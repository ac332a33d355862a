/*
 * Shows a non-cancelable dialog with two buttons, whose title, message and button actions are
 * supplied on each call to show. Views are inflated and looked up in the constructor, so show can
 * fill them in before the Dialog runs onCreate on first display.
 */
package com.welranor.myneoapp.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.welranor.myneoapp.R

class ConfirmationDialog(context: Context): Dialog(context) {
    private val dialogLayout: View = LayoutInflater.from(context).inflate(R.layout.layout_dialog_information, null)
    private val textViewTitle: TextView = dialogLayout.findViewById(R.id.textViewTitle)
    private val textViewContent: TextView = dialogLayout.findViewById(R.id.textViewContent)
    private val buttonCancel: Button = dialogLayout.findViewById(R.id.buttonCancel)
    private val buttonOk: Button = dialogLayout.findViewById(R.id.buttonOk)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(dialogLayout)
        // Wrap-content sizing and a transparent window background let the layout's own shape and
        // size show.
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setWindowAnimations(android.R.style.Animation_Dialog)
        // Back presses and outside touches don't close the dialog, so the supplied listeners have
        // to dismiss it.
        this.setCancelable(false)
    }

    fun show(
        title: String,
        content: String,
        onYesClickListener: View.OnClickListener,
        onNoClickListener: View.OnClickListener) {
        this.textViewTitle.text = title
        this.textViewContent.text = content
        this.buttonOk.setOnClickListener(onYesClickListener)
        this.buttonCancel.setOnClickListener(onNoClickListener)
        this.show()
    }

}
