/*
 * Spinner adapter over a fixed array of strings that restyles each row view produced by
 * ArrayAdapter. The typeface is loaded once from assets/fonts/<fontName>.otf in the constructor
 * and shared by every row. textColor is a color resource id, resolved on each call. The closed
 * spinner view and the dropdown rows get identical styling.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.welranor.myneoapp.R

class SpinnerServerAdapter : ArrayAdapter<String> {
    private val font: Typeface
    private val textColor: Int

    constructor(context: Context, resource: Int, objects: Array<String>, fontName: String, textColor: Int) : super(
        context, resource, objects
    ) {
        this.textColor = textColor
        font = Typeface.createFromAsset(context.assets, "fonts/$fontName.otf")
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout resource must inflate to a TextView, because the result is cast directly.
        val view: TextView = super.getView(position, convertView, parent) as TextView
        view.setTypeface(font)
        view.setTextColor(ContextCompat.getColor(context, textColor))
        // The style is applied last, so any text attributes it defines replace the typeface or
        // color set just above.
        TextViewCompat.setTextAppearance(view, R.style.EditTextBlackBoldStyle1)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: TextView = super.getDropDownView(position, convertView, parent) as TextView
        view.setTypeface(font)
        view.setTextColor(ContextCompat.getColor(context, textColor))
        TextViewCompat.setTextAppearance(view, R.style.EditTextBlackBoldStyle1)
        return view
    }
}
