/*
 * Callbacks for fetching countries: start, failure message, or the Country list on success.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.Country

import java.util.ArrayList

interface CountriesListener {
    fun onGetCountriesStart()
    fun onGetCountriesFailure(message: String)
    fun onGetCountriesSuccess(countries: ArrayList<Country>)
}
