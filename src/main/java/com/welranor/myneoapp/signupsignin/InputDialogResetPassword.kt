/*
 * Shows a dialog that asks for an email and a server, then asks the NetworkManager to reset that
 * account's password. Views are inflated once when the dialog is built. onCreate attaches them as
 * the content view before initSpinnerAdapter and the OK handler run, because both find the server
 * spinner through the dialog's content. The error text starts hidden and appears only when the
 * email fails validation.
 */
package com.welranor.myneoapp.signupsignin

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.util.SpinnerServerAdapter

class InputDialogResetPassword(context: Context, private var networkManager: NetworkManager, private var messageToast: MessageToast) : Dialog(context) {
    /**
     * Inflated without a parent, so the root's XML layout params are dropped; onCreate sets the
     * window to wrap content instead.
     */
    private val inputDialogLayout: View = LayoutInflater.from(context).inflate(R.layout.layout_input_reset_password, null)
    private val editTextEmail: EditText = inputDialogLayout.findViewById(R.id.editTextEmail)
    private val textViewError: TextView = inputDialogLayout.findViewById(R.id.textViewError)
    private val buttonCancel: Button = inputDialogLayout.findViewById(R.id.buttonCancel)
    private val buttonOk: Button = inputDialogLayout.findViewById(R.id.buttonOk)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(inputDialogLayout)
        textViewError.visibility = View.GONE
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setWindowAnimations(android.R.style.Animation_Dialog)
        // Back presses and outside touches no longer close the dialog, so only the Cancel button
        // dismisses it.
        setCancelable(false)
        initSpinnerAdapter()
        buttonCancel.setOnClickListener { dismiss() }
        buttonOk.setOnClickListener {
            // Ignore taps while a toast message is still on screen
            if (!messageToast.view!!.isShown) {
                if (editTextEmail.text.isNotEmpty() && AppUtil.isValidEmail(editTextEmail.text)) {
                    // The selected item's text, one of the serverItems strings, is saved through
                    // SessionManager before the reset request is sent.
                    SessionManager(context).setServer(findViewById<Spinner>(R.id.serverChooser).selectedItem.toString())
                    networkManager.resetPassword(editTextEmail.text.toString())
                    // Hides any error left from an earlier invalid attempt. The dialog stays open
                    // after a valid submit.
                    textViewError.visibility = View.GONE
                } else {
                    textViewError.visibility = View.VISIBLE

                }
            }
        }
    }

    private fun initSpinnerAdapter() {
        // Item views and drop-down rows use the same layout, and the entries come from the
        // serverItems array.
        var adapter = SpinnerServerAdapter(
            context,
            R.layout.support_simple_spinner_dropdown_item,
            context.resources.getStringArray(R.array.serverItems), "cera_gr", R.color.black2
        )
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.serverChooser).adapter = adapter

    }

}
