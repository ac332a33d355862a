/*
 * Shows a two-column grid of apps returned by NetworkManager.getMoreApps, keeping only those that
 * have a launch intent on this device. onCreate builds the helpers and layout, wires the back
 * button, then starts the request, whose result arrives through the LaunchAppsListener built by
 * getMoreAppsListener. On success appsList is refilled and initContent is posted to the UI thread,
 * where it either attaches a LaunchAppsAdapter or shows a no-apps message. On failure the loading
 * dialog is dismissed and an error toast is shown.
 */
package com.welranor.myneoapp.launchapps

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.LaunchAppsListener
import com.welranor.myneoapp.model.Apps
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager

import java.util.ArrayList

class LaunchAppsActivity : AppCompatActivity(){

    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    /**
     * Holds only the launchable apps from the last successful response; it is cleared before each
     * refill, so repeated responses do not pile up duplicates.
     */
    var appsList : ArrayList<Apps> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initMandatory must run before initListener because it calls setContentView, and without
        // a layout the back button lookup in initListener would find nothing and fail.
        initMandatory()
        initListener()

        networkManager.getMoreApps()
    }

    fun initMandatory(){
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The listener passed here is the only route by which the request's results reach this
        // activity.
        networkManager = NetworkManager(this, getMoreAppsListener())

        setContentView(R.layout.activity_launch_apps)
    }

    fun initContent(){
        if(appsList.size > 0){
            // Two columns filled row by row, so for example 5 apps fill 3 rows with one app in the
            // last.
            val gridLayoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager

            findViewById<RecyclerView>(R.id.recyclerView).adapter = LaunchAppsAdapter(this, appsList)
        }else{
            // With no launchable apps the RecyclerView gets no adapter, and only this text
            // explains the empty screen.
            findViewById<TextView>(R.id.textView).text = resources.getString(R.string.no_welranor_application_installed)
        }

    }

    fun initListener(){
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    fun getMoreAppsListener() : LaunchAppsListener{
        return object : LaunchAppsListener{
            override fun onStart() {
                Log.d("XXXApps", "Start")
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXApps", "Fail")
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
            }

            override fun onSuccess(appsList: ArrayList<Apps>) {
                Log.d("XXXApps", "Success--"+appsList.size)
                loadingDialog.dismiss()

                // Keep only the apps that are installed on this device
                this@LaunchAppsActivity.appsList.clear()
                for(item in appsList){
                    // getLaunchIntentForPackage returns null when the package is absent or has no
                    // launcher entry, so such items are skipped.
                    var intent : Intent? = packageManager.getLaunchIntentForPackage(item.appPackage)
                    if(intent != null){
                        this@LaunchAppsActivity.appsList.add(item)
                    }
                }

                for(item in this@LaunchAppsActivity.appsList){
                    Log.d("XXXItem", item.name)
                }

                // initContent touches views, so it is posted to the UI thread in case this
                // callback runs on another thread.
                runOnUiThread{
                    initContent()
                }
            }
        }
    }

}
