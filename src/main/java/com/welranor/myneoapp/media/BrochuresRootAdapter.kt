/*
 * Shows brochures as a two-level list. Each outer row takes one group of Media, shows the first
 * item's language as a header, and hosts a nested vertical RecyclerView backed by a MediaAdapter
 * tagged "BR". A group with no items keeps its row, but both of its views are hidden.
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

class BrochuresRootAdapter(private var context: Context, private var mediaList: ArrayList<ArrayList<Media>>) : RecyclerView.Adapter<BrochuresRootAdapter.DrawerViewHolder>() {

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrochuresRootAdapter.DrawerViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_media_brochures_root, parent, false)

        return BrochuresRootAdapter.DrawerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BrochuresRootAdapter.DrawerViewHolder, position: Int) {
        // Each bound holder is marked not recyclable, so RecyclerView does not reuse a holder that
        // carries a nested adapter for another position.
        holder.setIsRecyclable(false)

        // An empty group has no first item to take a header from, so the header and the nested
        // list are both hidden.
        if (mediaList[position].size == 0) {
            holder.textView.visibility = View.GONE
            holder.recyclerView.visibility = View.GONE
        } else {
            val layoutManager = LinearLayoutManager(context)
            // The header reads only the first item's language, so it relies on every item in the
            // group sharing one language, as the activity's grouping by language code provides.
            holder.textView.text = mediaList[position][0].language
            holder.recyclerView.layoutManager = layoutManager
            holder.recyclerView.adapter = MediaAdapter(context, mediaList[position], "BR")
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.textViewBrochuresRoot)
        var recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerViewBrochuresChild)
    }
}
