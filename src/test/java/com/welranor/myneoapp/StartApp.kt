package com.welranor.myneoapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welranor.myneoapp.startup.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: the host's part and no more. Starts the backend stand-in, launches the launcher activity
 * (SplashScreenActivity) under Robolectric, lets its animation end and the main looper run, then opens the screen
 * it leads to and prints it with its texts. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestBackend.start()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        for (second in 1..30) {
            if (next != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            next = shadowOf(splash).nextStartedActivity
        }
        if (next == null) {
            println("The splash screen opened no other screen")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
