/*
 * Binds one list of Event.EventData to rows that show the title, the start date and a thumbnail
 * loaded with Glide. A tap opens EventDetailActivity with the item's image, title and description
 * as extras. A long press opens the system share chooser, with the title as subject and the url as
 * text. DrawerViewHolder keeps the row's views found once, so binding does no lookups.
 */
package com.welranor.myneoapp.event

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Event
import java.util.ArrayList

class EventAdapter(private val context: Context
                   , private val eventList: ArrayList<Event.EventData>) : RecyclerView.Adapter<EventAdapter.DrawerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_event, parent, false)
        return DrawerViewHolder(view)
    }

    /**
     * The listeners capture position at bind time, so they read the item that was at that position
     * when the row was bound.
     */
    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        holder.textViewTitle.text = eventList[position].title
        holder.textViewDate.text = eventList[position].start_date
        Glide.with(context).load(eventList[position].image).into(holder.imageViewThumbnail)
        holder.layoutContainer.setOnClickListener {
            // These extra keys must match the ones EventDetailActivity reads in initContent.
            val intent = Intent(context, EventDetailActivity::class.java).apply {
                putExtra("image", eventList[position].image)
                putExtra("title", eventList[position].title)
                putExtra("description", eventList[position].description)
            }
            context.startActivity(intent)
        }
        holder.layoutContainer.setOnLongClickListener {
            val intent = Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, eventList[position].title + "\n")
            intent.putExtra(android.content.Intent.EXTRA_TEXT, eventList[position].url)
            context.startActivity(Intent.createChooser(intent, "Share using"))
            // Returning true marks the long press as handled, so it is not also delivered as a
            // normal click.
            true
        }
    }

    override fun getItemCount(): Int {
        return eventList.size
    }

    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageViewThumbnail: ImageView = itemView.findViewById(R.id.imageViewThumbnail)
        var textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
        var textViewDate: TextView = itemView.findViewById(R.id.textViewDate)
        var layoutContainer: View = itemView.findViewById(R.id.layoutContainer)
    }
}
