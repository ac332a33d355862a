/*
 * Binds Media items to RecyclerView rows whose layout and tap action depend on categoryCode. BR
 * rows use the brochure layout and open PdfViewerActivity. V rows use the video layout and open
 * VideoPlayerActivity. Every row loads its thumbnail with Glide, and a long press shares the
 * item's path as plain text.
 */
package com.welranor.myneoapp.media

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Media

/**
 * categoryCode is fixed for the adapter's lifetime, so all rows share one layout and one tap
 * target.
 */
class MediaAdapter(private val context: Context, private val mediaList: ArrayList<Media>, private val categoryCode: String) : RecyclerView.Adapter<MediaAdapter.DrawerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        var drawerViewHolder: DrawerViewHolder? = null
        // Only BR and V are handled here; any other code leaves the holder null and the !! below
        // throws.
        if (categoryCode == "BR") {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_brochure, parent, false)
            drawerViewHolder = DrawerViewHolder(itemView)
        } else if (categoryCode == "V") {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_video, parent, false)
            drawerViewHolder = DrawerViewHolder(itemView)
        }
        return drawerViewHolder!!
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        holder.textViewTitle.text = mediaList[position].title
        Glide.with(context)
            .load(mediaList[position].thumbnail)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(holder.imageViewThumbnail)

        // The listener captures the position from this bind. The extras carry what the target
        // activity reads: path and title, plus link for BR.
        holder.layoutContainer.setOnClickListener {
            if (categoryCode == "BR") {
                val intent = Intent(context, PdfViewerActivity::class.java)
                intent.putExtra("path", mediaList[position].path)
                intent.putExtra("link", mediaList[position].link)
                intent.putExtra("title",  mediaList[position].title)
                // SINGLE_TOP reuses the target activity if it is already on top of the stack
                // instead of starting a second copy.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                context.startActivity(intent)
            } else if (categoryCode == "V") {
                val intent = Intent(context, VideoPlayerActivity::class.java)
                intent.putExtra("path", mediaList[position].path)
                intent.putExtra("title", mediaList[position].title)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                context.startActivity(intent)
            }
        }
        holder.layoutContainer.setOnLongClickListener {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mediaList[position].title + "\n")
            sendIntent.putExtra(Intent.EXTRA_TEXT, mediaList[position].path)
            context.startActivity(Intent.createChooser(sendIntent, "Share using"))
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        // A non-recyclable holder is not reused for another position, so its listeners keep
        // pointing at this item.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    /**
     * Looks up its three views once at creation, so both the brochure and the video layouts must
     * define all three ids.
     */
    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageViewThumbnail: ImageView = itemView.findViewById(R.id.imageViewThumbnail)
        var textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
        var layoutContainer: View = itemView.findViewById(R.id.layoutContainer)
    }


}
