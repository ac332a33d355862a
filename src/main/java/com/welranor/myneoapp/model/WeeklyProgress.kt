/*
 * Weekly points, goal and four skill scores are held as shared mutable singleton state.
 */
package com.welranor.myneoapp.model

object WeeklyProgress {
    var points: Int = 0
    var points_goal: Int = 0

    var comprehension: Float = 0.0f
    var pronunciation: Float = 0.0f
    var listening: Float = 0.0f
    var speaking: Float = 0.0f
}
