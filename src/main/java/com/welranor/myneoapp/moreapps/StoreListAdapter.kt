/*
 * Binds Store entries into a RecyclerView, loading each entry's image_url into the row thumbnail
 * with Glide and opening its link with an ACTION_VIEW intent when the row is tapped. The row count
 * follows storeList's size.
 */
package com.welranor.myneoapp.moreapps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Store
import java.util.ArrayList

class StoreListAdapter(private var context: Context, private var storeList: ArrayList<Store>) : RecyclerView.Adapter<StoreListAdapter.DrawerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        return DrawerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_item_store, parent, false))
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {
        // Glide is tied to the context passed to the constructor, not to the parent view's
        // context.
        Glide.with(context).load(storeList.get(position).image_url).into(holder.imageView)
        // Each bind replaces the row's click listener, so a recycled row opens the link of the
        // entry it now shows.
        holder.layoutContainer.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeList.get(position).link))) }
    }

    override fun getItemCount(): Int {
        return storeList.size
    }

    /**
     * Both views are found once when the holder is created, so binding does not search the layout
     * again.
     */
    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.imageViewThumbnail)
        var layoutContainer: View = itemView.findViewById(R.id.layoutContainer)

    }

}
