package com.welranor.myneoapp.media

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.moreapps.StoreChooserDialog
import com.welranor.myneoapp.util.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreChooserTest : MediaTestBase() {

    @Test
    fun listsTheStoresAndATapOpensTheLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var stores: ArrayList<Store>? = null
        NetworkManager(activity, object : StoreListListener {
            override fun onStart() {}
            override fun onFailure(message: String) = throw AssertionError(message)
            override fun onSuccess(versionName: String, storeList: ArrayList<Store>) { stores = storeList }
        }).getStoreList()
        waitUntil("stores loaded") { stores != null }

        val dialog = StoreChooserDialog(activity)
        dialog.show(stores!!, true)
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewStore)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        assertEquals(activity.getString(R.string.download_app), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(3, list.rows().size)

        list.rows()[1].findViewById<android.view.View>(R.id.layoutContainer).performClick()
        val store = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.welranor.myneoapp", store.dataString)
    }
}
