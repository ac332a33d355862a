/*
 * Shows a list of other apps, each row with a thumbnail loaded through Glide and one button that
 * either launches the app or opens its store page. Each bind asks the package manager for a launch
 * intent to decide whether the app is installed. The store link is chosen once, at construction,
 * from the session server value.
 */
package com.welranor.myneoapp.socialmedia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Apps
import com.welranor.myneoapp.util.SessionManager

class MoreAppsAdapter(context : Context, appsList : ArrayList<Apps>) : RecyclerView.Adapter<MoreAppsAdapter.DrawerViewHolder>()
{
    private val context : Context = context
    private var appsList : ArrayList<Apps> = appsList
    private var m_session : SessionManager
    private var isChineseLocalization : Boolean = false
    init
    {
        m_session = SessionManager(context)
        // Read only once, so a later change of the session server does not change which store link
        // is used until a new adapter is built.
        isChineseLocalization = (m_session.server == "CN" || m_session.server == "CHINA")
    }

    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        var imageView : ImageView = itemView.findViewById(R.id.imageViewThumbnail)
        var buttonOpenInstall : Button = itemView.findViewById(R.id.buttonOpenInstall)
        var layoutContainer : View = itemView.findViewById(R.id.layoutContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder
    {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_more_apps, parent,false)
        return  DrawerViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        val package_name : String = appsList[position].appPackage
        // A null launch intent is treated as "not installed". The click listener reuses this same
        // variable, so for an installed app a click fires the launch intent itself.
        var intent : Intent? = context.packageManager.getLaunchIntentForPackage(package_name)
        val isAppInstalled : Boolean = (intent != null)
        if(!isAppInstalled)
        {
            holder.buttonOpenInstall.setText(context.resources.getText(R.string.install))
        }
        else
        {
            holder.buttonOpenInstall.setText(context.resources.getText(R.string.open))
        }

        Glide.with(context)
            .load(appsList[position].thumbnail)
            .into(holder.imageView)


        // The listener keeps the install state from this bind, so it does not change until the row
        // is bound again.
        holder.buttonOpenInstall.setOnClickListener { view ->

            if(!isAppInstalled)
            {
                // Replaces the null launch intent with a VIEW intent on the store URI. For
                // example, server "CN" or "CHINA" uses china_link_store, and any other value uses
                // link_store.
                intent = Intent(Intent.ACTION_VIEW)
                if(isChineseLocalization)
                {
                    intent?.data = Uri.parse(appsList[position].china_link_store)
                }
                else
                {
                    intent?.data = Uri.parse(appsList[position].link_store)
                }
            }

            // NEW_TASK is needed because startActivity is called on the adapter's Context, which
            // need not be an Activity.
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    override fun getItemCount(): Int {
        return appsList.size
    }


}
