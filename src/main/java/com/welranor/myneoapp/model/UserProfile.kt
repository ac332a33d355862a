/*
 * The user's profile is held in one process-wide singleton of mutable fields. Strings start empty
 * and flags start false until callers assign them.
 */
package com.welranor.myneoapp.model

object UserProfile {
    var name: String = ""
    var email: String = ""
    var avatar: String = ""
    var avatar_cache: String = ""
    var role: String = ""
    var gender: String = ""
    var country: String = ""
    var city: String = ""
    var phone: String = ""
    var dial_code: String = ""
    var placement_result: String = ""
    var goal_level: String = ""
    var certification_level: String = ""
    var starting_date: String = ""
    var duration: String = ""
    var graduation_date: String = ""
    /**
     * This is stored separately from duration and graduation_date, and nothing here keeps them
     * consistent.
     */
    var duration_and_graduation_date: String = ""
    var payment_method: String = ""
    var singnup_date: String = ""
    var editables_name: Boolean = false
    var editables_avatars: Boolean = false
    var live_access: Boolean = false
    var userPackage: String = ""
    var dob: String = ""
}
