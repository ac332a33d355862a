package com.welranor.myneoapp.util

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Country
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.profile.DialCodeAdapter

/**
 * Edits the text of one profile field in a dialog. OK writes the value back into the target as
 * plain text; Cancel leaves it as it was.
 * TYPE_GENERAL: free text. TYPE_OPTION: male or female. TYPE_NUMBER: a dial code from the given
 * countries and a phone number; both also go to UserProfile, which the profile save sends.
 */
class InputDialog(private val context: Context) {

    companion object {
        const val TYPE_GENERAL = 0
        const val TYPE_OPTION = 1
        const val TYPE_NUMBER = 2
    }

    fun show(type: Int, title: String, target: TextView) {
        show(type, title, target, ArrayList())
    }

    fun show(type: Int, title: String, target: TextView, countries: ArrayList<Country>) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_input_dialog, null)
        val editTextInput = view.findViewById<EditText>(R.id.editTextInput)
        val radioGroupOption = view.findViewById<RadioGroup>(R.id.radioGroupOption)
        val radioButtonMale = view.findViewById<RadioButton>(R.id.radioButtonMale)
        val radioButtonFemale = view.findViewById<RadioButton>(R.id.radioButtonFemale)
        val spinnerDialCode = view.findViewById<Spinner>(R.id.spinnerDialCode)
        view.findViewById<TextView>(R.id.textViewInputTitle).text = title

        when (type) {
            TYPE_OPTION -> {
                radioGroupOption.visibility = View.VISIBLE
                radioButtonMale.text = context.getString(R.string.male)
                radioButtonFemale.text = context.getString(R.string.female)
                // The current label preselects its option; any other text leaves both unchecked.
                when (target.text.toString()) {
                    radioButtonMale.text.toString() -> radioButtonMale.isChecked = true
                    radioButtonFemale.text.toString() -> radioButtonFemale.isChecked = true
                }
            }
            TYPE_NUMBER -> {
                spinnerDialCode.visibility = View.VISIBLE
                editTextInput.visibility = View.VISIBLE
                editTextInput.inputType = InputType.TYPE_CLASS_PHONE
                spinnerDialCode.adapter = DialCodeAdapter(countries)
                // The spinner opens at the profile's dial code when the list holds it.
                val current = countries.indexOfFirst { it.dialCode == UserProfile.dial_code }
                if (current >= 0) spinnerDialCode.setSelection(current)
                editTextInput.setText(UserProfile.phone)
            }
            else -> {
                editTextInput.visibility = View.VISIBLE
                editTextInput.setText(target.text)
            }
        }
        editTextInput.setSelection(editTextInput.text.length)

        val inputDialog = AlertDialog.Builder(context).setView(view).create()
        view.findViewById<Button>(R.id.buttonInputCancel).setOnClickListener { inputDialog.dismiss() }
        view.findViewById<Button>(R.id.buttonInputOk).setOnClickListener {
            when (type) {
                TYPE_OPTION -> {
                    val checked = radioGroupOption.checkedRadioButtonId
                    if (checked == -1) return@setOnClickListener
                    target.text = view.findViewById<RadioButton>(checked).text.toString()
                }
                TYPE_NUMBER -> {
                    val phone = editTextInput.text.toString().trim()
                    // Without a dial code list nothing can be chosen.
                    val country = spinnerDialCode.selectedItem as? Country ?: return@setOnClickListener
                    UserProfile.dial_code = country.dialCode
                    UserProfile.phone = phone
                    target.text = "${country.dialCode} - $phone"
                }
                else -> {
                    target.text = editTextInput.text.toString().trim()
                }
            }
            inputDialog.dismiss()
        }
        inputDialog.show()
    }
}
