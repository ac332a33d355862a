/*
 * Feeds a Spinner of countries: the closed spinner shows only the selected country's dial code,
 * while each drop-down row shows the country name beside its dial code. Both views read the same
 * list by position, reuse the recycled view when one is passed in and inflate a fresh one
 * otherwise.
 */
package com.welranor.myneoapp.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Country

class DialCodeAdapter(private val arrayCountries: ArrayList<Country>):BaseAdapter() {
    override fun getCount(): Int = arrayCountries.size
    override fun getItem(position: Int): Country = arrayCountries[position]
    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long = 0
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null){
            val inflater = LayoutInflater.from(parent?.context)
            view = inflater.inflate(R.layout.layout_item_dial_code_spinner, parent, false)
        }
        // A recycled view must already hold textViewDialCode; the !! holds because the branch
        // above assigns view whenever it was null.
        view!!.findViewById<TextView>(R.id.textViewDialCode).text = getItem(position).dialCode
        return view
    }
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null){
            val inflater = LayoutInflater.from(parent?.context)
            view = inflater.inflate(R.layout.layout_item_dial_code_spinner_dropdown, parent, false)
        }
        view!!.findViewById<TextView>(R.id.textViewCountry).text = getItem(position).name
        view.findViewById<TextView>(R.id.textViewDialCode).text = getItem(position).dialCode
        return view
    }
}
