/*
 * Fetches the available media languages through NetworkManager, marks each one as checked or not
 * from the session, and shows them as switches in a RecyclerView. onCreate starts the request; the
 * listener shows a loading dialog, and on success it copies the list and runs initContent on the
 * UI thread. The adapter keeps its own copy of the checked flags. On Apply, those flags are
 * matched by index against mediaLanguageList and the checked codes are saved as one comma-joined
 * string before MediaActivityNew is opened.
 */
package com.welranor.myneoapp.settings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.MediaLanguageListListener
import com.welranor.myneoapp.media.MediaActivityNew
import com.welranor.myneoapp.model.MediaLanguage
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager

class MediaLanguageActivityNew : AppCompatActivity() {

    lateinit var m_session: SessionManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    /**
     * Filled only in onSuccess, and kept index-aligned with mediaLanguageCheckedList.
     */
    private var mediaLanguageList = ArrayList<MediaLanguage>()
    private var mediaLanguageCheckedList = ArrayList<Boolean>()

    lateinit var adapter: MediaLanguageListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initMandatory()
        initListener()
        networkManager.getMediaLanguageList()
    }

    fun initMandatory(){
        m_session = SessionManager(this)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The listener has to exist before onCreate calls getMediaLanguageList, because its
        // callbacks drive the whole screen.
        networkManager = NetworkManager(this, mediaLanguageListListener())
        setContentView(R.layout.activity_media_language_new)
    }

    fun initContent(){
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewMediaLanguage).layoutManager = layoutManager
        // If the session still uses the default, every language starts checked. Otherwise contains
        // is a plain substring test on the stored string, so stored "en,tr," marks the code "en"
        // as checked.
        if(m_session.isDefaultMediaLanguage){
            for (language in mediaLanguageList){
                mediaLanguageCheckedList.add(true)
            }
        } else{
            for (language in mediaLanguageList){
                if(m_session.mediaLanguageString.contains(language.code)){
                    mediaLanguageCheckedList.add(true)
                } else {
                    mediaLanguageCheckedList.add(false)
                }
            }
        }

        // The adapter copies these flags, so toggles made by the user are stored only in
        // adapter.mediaLanguageCheckedList.
        adapter = MediaLanguageListAdapter(this, mediaLanguageList, mediaLanguageCheckedList)
        findViewById<RecyclerView>(R.id.recyclerViewMediaLanguage).adapter = adapter
    }

    fun initListener(){
        findViewById<Button>(R.id.buttonApply).setOnClickListener {
            // Nothing to apply until the language list has loaded.
            if (!::adapter.isInitialized) return@setOnClickListener
            // Replaces the activity's flags with the adapter's copy so they reflect the switches
            // as they are now.
            mediaLanguageCheckedList.clear()

            Log.d("XXXAdapterCheckedList", ""+adapter.mediaLanguageCheckedList.size)
            for (checked in adapter.mediaLanguageCheckedList){
                Log.d("XXXAdapterCheckedList", ""+checked)
                mediaLanguageCheckedList.add(checked)
            }
            Log.d("XXXAdapterCheckedList", ""+mediaLanguageCheckedList.size)

            // Builds a string with a trailing comma. For codes en, es, tr with flags true, false,
            // true, the result is "en,tr,".
            var result : String =  ""
            var sizeData = mediaLanguageCheckedList.size
            // The guard is needed because a do-while runs its body at least once, and with no data
            // the index 0 would be out of range.
            if(sizeData > 0){
                var i = 0
                do {
                    if(mediaLanguageCheckedList[i]){
                        result += mediaLanguageList[i].code+ ","
                    }
                    Log.d("XXXLanguage$i", mediaLanguageList[i].code)

                    i++
                } while (i < sizeData)
            }
            Log.d("XXXResult", result)

            m_session.setMediaLanguage(result)
            // From now on initContent uses the stored string instead of checking every language.
            m_session.isDefaultMediaLanguage = false
            // Apply and Back both open MediaActivityNew and then close this screen.
            startActivity(Intent(this,MediaActivityNew::class.java))
            finish()
        }

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            startActivity(Intent(this,MediaActivityNew::class.java))
            finish()
        }
    }

    fun mediaLanguageListListener() = object: MediaLanguageListListener{
        override fun onStart() {
            Log.d("XXXApps", "Start")
            loadingDialog.show()
        }

        override fun onFailure(message: String) {
            Log.d("XXXApps", "Fail")
            loadingDialog.dismiss()
            // The toast is posted with runOnUiThread because showing it needs the UI thread.
            runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))

        }

        override fun onSuccess(mediaLanguageList: ArrayList<MediaLanguage>) {
            Log.d("XXXApps", "Success--"+mediaLanguageList.size)
            loadingDialog.dismiss()
            // Clearing both lists stops a repeated success from appending duplicates; initContent
            // then rebuilds the flags from scratch.
            this@MediaLanguageActivityNew.mediaLanguageList.clear()
            this@MediaLanguageActivityNew.mediaLanguageCheckedList.clear()
            for (language in mediaLanguageList){
                this@MediaLanguageActivityNew.mediaLanguageList.add(language)
                Log.d("XXXMediaLanguage", language.code+"-"+language.name)
            }

            // initContent creates the layout manager and adapter on the views, so it is posted to
            // the UI thread.
            this@MediaLanguageActivityNew.runOnUiThread {
                initContent()
            }
        }
    }
}
