/*
 * Study progress lives in one process-wide singleton of mutable fields, so every reader and writer
 * shares the same state. Points, text, flags and lists start at zero, empty or false, apart from
 * isHaveAccess.
 */
package com.welranor.myneoapp.model

import org.json.JSONObject

object StudyProgress {
    var studyPointsUntilToday: Int = 0
    var studyPointsToPass: Int = 0
    var totalPointsUntilToday: Int = 0
    var livePointsToPass: Int = 0
    var livePointsUntilToday: Int = 0
    var totalPointsToPass: Int = 0
    var percentagePoints: String = ""
    var fullName: String = ""
    var certificationLevel: String = ""
    var certificationPlan: String = ""
    var upcomingCoachSessions: String = ""
    var isLiveActive: Boolean = false
    var isTrialExpired: Boolean = false
    /**
     * This is the only flag that defaults to true, so access counts as granted until something
     * sets it false.
     */
    var isHaveAccess: Boolean = true
    var isAlertShow: Boolean = false
    var alertTitle: String = ""
    var alertMessage: String = ""
    var buttonTitle: String = ""
    /**
     * Both lists start empty and are replaced or filled in place by callers.
     */
    var masteryTestList: ArrayList<MasteryTest> = arrayListOf()
    var sessionList: ArrayList<Session> = arrayListOf()

    class MasteryTest(jsonObject: JSONObject) {
        var status: String = ""

        init {
            // optString does not throw when "status" is missing, unlike getString.
            status = jsonObject.optString("status")
        }
    }

    class Session(jsonObject: JSONObject) {
        var status: String = ""

        init {
            status = jsonObject.optString("status")
        }
    }
}
