package com.welranor.myneoapp.dash

import android.widget.Button
import android.widget.TextView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.moreapps.StoreChooserDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The store chooser's cancel button: it closes the chooser, or is an Exit when the update is forced (the list: media/StoreChooserTest). */
@RunWith(RobolectricTestRunner::class)
class StoreChooserDialogTest {
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    private val stores = arrayListOf(
            Store(JSONObject().put("name", "Store One").put("link", "https://store-one.example/app/myneo")),
            Store(JSONObject().put("name", "Store Two").put("link", "https://store-two.example/app/myneo")))

    @Test
    fun cancelClosesAnUnforcedChooser() {
        val dialog = StoreChooserDialog(activity)
        dialog.show(stores, true)
        dialog.findViewById<Button>(R.id.buttonCancel).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun forcedChooserOffersOnlyExit() {
        val dialog = StoreChooserDialog(activity)
        dialog.isForceUpdate = true
        dialog.show(stores, false)
        assertEquals(activity.getString(R.string.select_store), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Exit", dialog.findViewById<Button>(R.id.buttonCancel).text.toString())
    }
}
