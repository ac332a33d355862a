/*
 * RecyclerView adapter that shows one switch per media language, labelled with the language's
 * name. Each switch's state comes from the adapter's own copy of the flags it was given. Toggling
 * a switch writes into that copy at the row's position, and the owning activity reads the public
 * list back by index.
 */
package com.welranor.myneoapp.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.MediaLanguage

class MediaLanguageListAdapter(
    private val context: Context,
    private val mediaLanguageList : ArrayList<MediaLanguage>,
    mediaLanguageCheckedList : ArrayList<Boolean>
    ) : RecyclerView.Adapter<MediaLanguageListAdapter.DrawerViewHolder>() {

    /**
     * Its size equals the flags list passed in, which must match mediaLanguageList, or
     * onBindViewHolder indexes out of range.
     */
    val mediaLanguageCheckedList = ArrayList<Boolean>()

    init {
        // Keep an own copy so toggles don't touch the caller's list
        for (checked in mediaLanguageCheckedList){
            this.mediaLanguageCheckedList.add(checked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_media_language, parent, false)
        return DrawerViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawerViewHolder, position: Int) {

        holder.switch.text = mediaLanguageList[position].name

        // Removing the listener before setting isChecked stops a recycled holder's old listener
        // from writing this row's value into its previous position.
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.isChecked = mediaLanguageCheckedList[position]
        // The captured position stays valid because no item is added or removed after the adapter
        // is constructed.
        holder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
            mediaLanguageCheckedList[position] = isChecked
        }
    }

    override fun getItemCount(): Int {
        return mediaLanguageList.size
    }

    class DrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var switch: SwitchCompat = itemView.findViewById(R.id.switchLanguage)
    }
}
