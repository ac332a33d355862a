/*
 * Callbacks for the required-profile check, which has a separate skipped outcome besides failure
 * and success; success delivers the ProfileRequirement list.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.model.ProfileRequirement

import java.util.ArrayList

interface CheckRequiredProfileListener {
    fun onCheckRequiredProfileStart()
    fun onCheckRequiredProfileSkipped()
    fun onCheckRequiredProfileFailed(errorMessage: String)
    fun onCheckRequiredProfileSuccess(profileRequirementList: ArrayList<ProfileRequirement>)
}
