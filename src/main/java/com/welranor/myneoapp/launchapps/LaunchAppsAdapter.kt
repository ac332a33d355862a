/*
 * Binds each Apps entry to a grid cell that shows its name and an image loaded with Glide. Tapping
 * a cell launches the package when the device has a launch intent for it. Otherwise it opens a
 * store page, choosing the China link or the regular link from the app language kept in
 * SessionManager. The list is held by reference, so rows show whatever the caller's list contains
 * when they are bound.
 */
package com.welranor.myneoapp.launchapps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Apps
import com.welranor.myneoapp.util.SessionManager

import java.util.ArrayList

class LaunchAppsAdapter(
    private val context: Context,
    private var appsList: ArrayList<Apps>
) : RecyclerView.Adapter<LaunchAppsAdapter.DrawerViewHolder>() {

    private val m_session : SessionManager = SessionManager(context)
    /**
     * Read once when the adapter is built, so a later language change only affects store links
     * after a new adapter is created.
     */
    private val isChineseLocalization = m_session.getAppLanguage().equals("ZH")
    /**
     * Looks up the three row views once when a row is inflated, so binding only has to assign
     * them.
     */
    class DrawerViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.imageView)
        var textView : TextView = itemView.findViewById(R.id.textView)
        var layoutContainer : View = itemView.findViewById(R.id.layoutContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_launch_apps, parent, false)
        return DrawerViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {

        holder.textView.text = appsList[position].name
        Glide.with(context).load(appsList[position].images).into(holder.imageView)

        holder.layoutContainer.setOnClickListener {
            // position is captured when the row is bound, and the list is read at that index only
            // when the tap happens.
            val packageName = appsList[position].appPackage
            var intent = context.packageManager.getLaunchIntentForPackage(packageName)
            // Not launchable: open the store page instead
            if(intent == null){
                intent = Intent(Intent.ACTION_VIEW)
                if(isChineseLocalization){
                    intent.data = Uri.parse(appsList[position].china_link_store)
                }else{
                    intent.data = Uri.parse(appsList[position].link_store)
                }
            }
            // NEW_TASK lets the start work even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return appsList.size
    }

}
