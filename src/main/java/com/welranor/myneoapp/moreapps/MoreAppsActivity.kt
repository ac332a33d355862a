/*
 * Lists other apps fetched by NetworkManager.getMoreApps in a RecyclerView. onCreate must call
 * initMandatory before initListener and the fetch, because it sets the content view that
 * initListener searches and creates the helpers the callbacks use. The LaunchAppsListener
 * callbacks show and hide the loading dialog, report failures as a toast, and on success copy the
 * results into appsList and build the list.
 */
package com.welranor.myneoapp.moreapps

import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.LaunchAppsListener
import com.welranor.myneoapp.model.Apps
import com.welranor.myneoapp.socialmedia.MoreAppsAdapter
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import java.util.ArrayList

class MoreAppsActivity : AppCompatActivity() {

    /**
     * These three are assigned in initMandatory; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingDialog: LoadingDialog
    lateinit var networkManager: NetworkManager
    lateinit var messageToast: MessageToast
    /**
     * The adapter receives this same instance, which is refilled in place on each success.
     */
    var appsList = ArrayList<Apps>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initMandatory()
        initListener()

        networkManager.getMoreApps()
    }

    fun initMandatory() {
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The listener uses loadingDialog and messageToast, so both are created first.
        networkManager = NetworkManager(this, getMoreAppsListener())
        // Must run before initListener, which looks up buttonBack in this layout.
        setContentView(R.layout.activity_more_apps)
    }

    fun initContent(){
        // Runs on every success, attaching a new layout manager and adapter each time.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = MoreAppsAdapter(this, appsList)
    }

    fun initListener(){
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
    }

    private fun getMoreAppsListener(): LaunchAppsListener{
        return object : LaunchAppsListener{
            override fun onStart() {
                Log.d("XXXApps", "Start")
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXApps", "Fail")
                loadingDialog.dismiss()
                // runOnUiThread runs the toast at once when already on the UI thread and queues it
                // otherwise.
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
            }

            override fun onSuccess(appsList: ArrayList<Apps>) {
                Log.d("XXXApps", "Success--" + appsList.size)
                loadingDialog.dismiss()

                // Clearing first keeps appsList equal to the latest result instead of growing
                // across repeated calls.
                this@MoreAppsActivity.appsList.clear()
                for(item in appsList){ this@MoreAppsActivity.appsList.add(item) }
                for(item in this@MoreAppsActivity.appsList){ Log.d("XXXItem", item.name) }

                runOnUiThread { initContent() }
            }

        }
    }
}
