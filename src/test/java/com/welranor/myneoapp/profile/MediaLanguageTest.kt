/*
 * Tests both media-language settings screens. MediaLanguageActivityNew lists the server's
 * languages as switches, all on at first. Apply stores the codes still on as a comma-joined string
 * in the session, clears the default flag and starts MediaActivityNew; a media list request
 * afterwards returns only those languages. MediaLanguageActivity has nine fixed switches, each
 * saved to its own session flag. The last test points the backend at a port where the language
 * request cannot succeed and presses Apply.
 */
package com.welranor.myneoapp.profile

import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.MediaListener
import com.welranor.myneoapp.media.MediaActivityNew
import com.welranor.myneoapp.model.Media
import com.welranor.myneoapp.settings.MediaLanguageActivity
import com.welranor.myneoapp.settings.MediaLanguageActivityNew
import com.welranor.myneoapp.settings.MediaLanguageListAdapter
import com.welranor.myneoapp.start.StartTestBase
import com.welranor.myneoapp.util.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaLanguageTest : StartTestBase() {

    @Test
    fun newScreenStoresChosenCodesAndTheMediaListFollows() {
        logIn("anna@example.com", "Anna-pass1")
        val activity = Robolectric.buildActivity(MediaLanguageActivityNew::class.java).setup().get()
        val list = activity.view<RecyclerView>(R.id.recyclerViewMediaLanguage)
        waitUntil("languages listed") { list.childCount == 5 }
        // findViewHolderForAdapterPosition returns only bound holders, which is why the test first
        // waits for all five rows.
        val switches = (0 until 5).map { (list.findViewHolderForAdapterPosition(it) as MediaLanguageListAdapter.DrawerViewHolder).switch }
        assertEquals(listOf("English", "Chinese", "Indonesian", "Italian", "Portuguese"), switches.map { it.text.toString() })
        assertTrue(switches.all { it.isChecked })

        switches[1].performClick()
        switches[4].performClick()
        activity.view<Button>(R.id.buttonApply).performClick()
        // Turning off Chinese (1) and Portuguese (4) leaves English, Indonesian and Italian. They
        // are stored in list order as "ENG,IND,ITA", with no trailing comma.
        assertEquals("ENG,IND,ITA", session.mediaLanguageString)
        assertFalse(session.isDefaultMediaLanguage)
        assertEquals(MediaActivityNew::class.java.name, nextStarted(activity).component!!.className)

        var media: ArrayList<Media>? = null
        NetworkManager(app, object : MediaListener {
            override fun onStart() {}
            override fun onFailure(message: String) = throw AssertionError(message)
            override fun onSuccess(mediaList: ArrayList<Media>) { media = mediaList }
        }).getMediaList()
        waitUntil("media listed") { media != null }
        // The codes are compared as a set, so neither order nor repeated codes matter.
        assertEquals(setOf("ENG", "IND", "ITA"), media!!.map { it.mediaLanguageCode }.toSet())
    }

    @Test
    fun oldScreenStoresItsNineSwitches() {
        val activity = Robolectric.buildActivity(MediaLanguageActivity::class.java).setup().get()
        val ids = listOf(R.id.switchEnglish, R.id.switchChinese, R.id.switchSpanish, R.id.switchTurkish, R.id.switchPortuguese,
            R.id.switchJapanese, R.id.switchIndonesia, R.id.switchChechRepublic, R.id.switchItalian)
        val before = ids.map { activity.view<SwitchCompat>(it).isChecked }
        // Even indices toggle English, Spanish, Portuguese, Indonesia and Italian, leaving the
        // other four as they were.
        ids.filterIndexed { i, _ -> i % 2 == 0 }.forEach { activity.view<SwitchCompat>(it).performClick() }
        activity.view<Button>(R.id.buttonApply).performClick()
        val s = session
        // The expected flags come from each switch's starting state, flipped only at even indices,
        // so the test does not depend on the screen's defaults.
        assertEquals(before.mapIndexed { i, on -> if (i % 2 == 0) !on else on },
            listOf(s.isMediaLanguageEnglish, s.isMediaLanguageChinese, s.isMediaLanguageSpanish, s.isMediaLanguageTurkish,
                s.isMediaLanguagePotuguese, s.isMediaLanguageJapanese, s.isMediaLanguageIndonesia,
                s.isMediaLanguageChechRepublic, s.isMediaLanguageItalian))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyBeforeTheListHasLoadedDoesNothing() {
        logIn("anna@example.com", "Anna-pass1")
        // Local port 1 is used as the backend, so the language list cannot load.
        System.setProperty(com.welranor.myneoapp.util.GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:1")
        val activity = Robolectric.buildActivity(MediaLanguageActivityNew::class.java).setup().get()
        activity.view<Button>(R.id.buttonApply).performClick()
        // Apply with no list loaded leaves the screen open.
        assertFalse(activity.isFinishing)
    }
}
