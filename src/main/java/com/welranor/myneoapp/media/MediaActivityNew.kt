/*
 * Loads the media list over the network and shows it in two tabs, documents and videos. onCreate
 * sets up the helpers and the content view, then the tabs, then the buttons, and only then starts
 * the request. The listener stores the results in mediaList and then calls initContent on the UI
 * thread. initContent sorts the items by category code, groups each category by the session's
 * language array, and hands those groups to the brochure and video root adapters.
 */
package com.welranor.myneoapp.media

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TabHost
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.MediaListener
import com.welranor.myneoapp.model.Media
import com.welranor.myneoapp.settings.MediaLanguageActivityNew
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager

import java.util.Locale

class MediaActivityNew : AppCompatActivity() {
    lateinit var m_session: SessionManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    lateinit var textViewBrochuresTitle: TextView
    lateinit var textViewVideoTitle: TextView

    lateinit var tabBrochures: TabHost.TabSpec
    lateinit var tabVideo: TabHost.TabSpec

    var mediaList: ArrayList<Media> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initMandatory calls setContentView, so it must run before initLayout and initListener,
        // which both look up views by id.
        initMandatory()
        initLayout()
        initListener()

        // Results arrive only through the MediaListener given to NetworkManager in initMandatory.
        // Nothing is drawn until onSuccess calls initContent.
        networkManager.getMediaList()
    }

    fun initMandatory() {
        m_session = SessionManager(this)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        networkManager = NetworkManager(this, getMediaListener())

        setContentView(R.layout.activity_media)
    }

    fun initLayout() {
        // The view is inflated with no parent, so the TextView stands alone and can be passed to
        // setIndicator as a tab header.
        textViewBrochuresTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewBrochuresTitle.text = "Documents"
        textViewBrochuresTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_grey_left)

        textViewVideoTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewVideoTitle.text = "Videos"
        textViewVideoTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_grey_right)

        // setup must be called on a TabHost found by id before any tabs are added to it.
        findViewById<TabHost>(R.id.tabHost).setup()
        tabBrochures = findViewById<TabHost>(R.id.tabHost).newTabSpec("Documents").setIndicator(textViewBrochuresTitle).setContent(R.id.layoutBrochures)
        tabVideo = findViewById<TabHost>(R.id.tabHost).newTabSpec("Videos").setIndicator(textViewVideoTitle).setContent(R.id.layoutVideo)

        findViewById<TabHost>(R.id.tabHost).addTab(tabBrochures)
        findViewById<TabHost>(R.id.tabHost).addTab(tabVideo)
    }

    fun initContent() {
        var mediaBrochuresArrayList: ArrayList<Media> = ArrayList()
        var mediaBrochuresChildArrayList: ArrayList<ArrayList<Media>> = ArrayList()
        var mediaVideosArrayList: ArrayList<Media> = ArrayList()
        var mediaVideosChildArrayList: ArrayList<ArrayList<Media>> = ArrayList()

        // There is one bucket per entry of the session's language array, in the same order, so
        // each bucket's index matches its language's position.
        for (i in m_session.getMediaLanguageArray().indices) {
            mediaBrochuresChildArrayList.add(ArrayList())
            mediaVideosChildArrayList.add(ArrayList())
        }

        for (media in mediaList) {
            // Category codes are compared case-insensitively, so "br" and "BR" both count as
            // brochures. Codes other than BR and V are dropped, and a null code throws at the !!.
            if (media.mediaCategoryCode!!.lowercase(Locale.getDefault()) == "BR".lowercase(Locale.getDefault())) {
                mediaBrochuresArrayList.add(media)
            } else if (media.mediaCategoryCode!!.lowercase(Locale.getDefault()) == "V".lowercase(Locale.getDefault())) {
                mediaVideosArrayList.add(media)
            }
        }

        if (mediaBrochuresArrayList.size == 0) {
            findViewById<TextView>(R.id.textViewBrochuresNoDataMessage).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewBrochuresNoDataMessage).visibility = View.GONE

            for (media in mediaBrochuresArrayList) {
                // For example, with languages ["EN", "FR"], a brochure coded "FR" lands in bucket
                // 1. One coded "DE" gets -1 and is not shown.
                var index: Int = m_session.getMediaLanguageArray().indexOf(media.mediaLanguageCode)

                if (index > -1) {
                    mediaBrochuresChildArrayList[index].add(media)
                }
            }

            for (brochuresArrayList in mediaBrochuresChildArrayList) {
            }
        }

        // The adapter is set even when there are no brochures. Every bucket is then empty, and
        // each row hides its header and its list.
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this);
        findViewById<RecyclerView>(R.id.recyclerViewBrochuresRoot).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewBrochuresRoot).adapter =
            BrochuresRootAdapter(this, mediaBrochuresChildArrayList)

        if (mediaVideosArrayList.size == 0) {
            findViewById<TextView>(R.id.textViewVideoNoDataMessage).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewVideoNoDataMessage).visibility = View.GONE

            for (media in mediaVideosArrayList) {
                var index: Int = m_session.getMediaLanguageArray().indexOf(media.mediaLanguageCode)

                if (index > -1) {
                    mediaVideosChildArrayList[index].add(media)
                }
            }

            for (videoArrayList in mediaVideosChildArrayList) {
            }
        }

        // Video groups follow the same per-language order as the brochure groups.
        findViewById<RecyclerView>(R.id.recyclerViewVideoRoot).adapter = VideoRootAdapter(this, mediaVideosChildArrayList)

        val videoLayoutManager: LinearLayoutManager = LinearLayoutManager(this);
        findViewById<RecyclerView>(R.id.recyclerViewVideoRoot).layoutManager = videoLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewVideoRoot).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewVideoRoot).setNestedScrollingEnabled(false);
    }

    fun initListener() {
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.buttonMediaLanguage).setOnClickListener {
            // Calling finish after startActivity removes this screen from the back stack, so going
            // back from the language screen does not return here.
            startActivity(Intent(this, MediaLanguageActivityNew::class.java))
            finish()
        }
    }

    private fun getMediaListener(): MediaListener {
        return object : MediaListener {
            override fun onStart() {
                Log.d("XXXMedia", "Start")
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXMedia", "Fail")
                loadingDialog.dismiss()
                // The toast runnable is posted with runOnUiThread, so it runs on the main thread
                // whichever thread calls onFailure.
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
            }

            override fun onSuccess(mediaList: ArrayList<Media>) {
                Log.d("XXXMedia", "Success")
                Log.d("XXXResultSize", "" + mediaList.size)

                loadingDialog.dismiss()

                // The stored list is cleared first, so a later successful load replaces the
                // earlier results instead of adding to them.
                this@MediaActivityNew.mediaList.clear()

                for (media in mediaList) {
                    Log.d("XXXThumbnail", "test")
                    Log.d("XXXNumber", "---------------")
                    Log.d("XXXMediaId", media.id)
                    Log.d("XXXMediaCategoryCode", media.mediaCategoryCode)
                    Log.d("XXXLanguageCode", media.mediaLanguageCode)
                    Log.d("XXXTitle", media.title)
                    Log.d("XXXPath", media.path)
                    Log.d("XXXThumbnail", media.thumbnail)

                    this@MediaActivityNew.mediaList.add(media)
                }

                // initContent looks up and changes views, so it is posted to the main thread. It
                // reads the mediaList filled just above.
                runOnUiThread {
                    findViewById<RecyclerView>(R.id.recyclerViewVideoRoot).hasFixedSize()

                    initContent()
                }
            }
        }
    }
}
