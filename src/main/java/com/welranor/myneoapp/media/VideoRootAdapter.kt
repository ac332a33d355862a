/*
 * Shows a vertical list of media groups, each row holding a header label and its own nested list.
 * Each row labels itself with its group's first language. It then hands the whole group to a
 * MediaAdapter with the "V" flag, laid out by a LinearLayoutManager. An empty group hides both of
 * its views.
 */
package com.welranor.myneoapp.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Media

class VideoRootAdapter(private var context: Context, private val mediaList: ArrayList<ArrayList<Media>>) : RecyclerView.Adapter<VideoRootAdapter.DrawerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_media_video_root, parent, false)
        return DrawerViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        // The holder is marked non-recyclable, so the views hidden for an empty group are not
        // shown again for another position's row.
        holder.setIsRecyclable(false)

        if(mediaList[position].size == 0){
            holder.textView.visibility = View.GONE
            holder.recyclerView.visibility = View.GONE
        }
        else{
            val layoutManager = LinearLayoutManager(context)
            // The first item labels the whole group, and the size check above guarantees index 0
            // exists.
            holder.textView.text = mediaList[position][0].language
            holder.recyclerView.layoutManager = layoutManager
            holder.recyclerView.adapter = MediaAdapter(context, mediaList[position], "V")
            holder.recyclerView.isNestedScrollingEnabled = false
        }

    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView
        var recyclerView: RecyclerView

        init {
            textView = itemView.findViewById(R.id.textViewVideoRoot)
            recyclerView = itemView.findViewById(R.id.recyclerViewVideoChild)
        }
    }

}
