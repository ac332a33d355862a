/*
 * Shows a list of Certificate objects in a RecyclerView. Each row is inflated from a layout and
 * shows the certificate's certLevel in its name TextView. A tap on the row sends that certificate
 * to a callback supplied by the creator.
 */
package com.welranor.myneoapp.certifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R

class CertificationsAdapter(private var list: List<Certificate>, private val onItemClick: (Certificate) -> Unit)
    : RecyclerView.Adapter<CertificationsAdapter.CertificateVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateVH {
        val itemView : View = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_item_certificate, parent, false)
        return CertificateVH(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CertificateVH, position: Int) {
        // The position indexes the same list whose size getItemCount reports, so each row maps to
        // exactly one list entry.
        holder.bind(list[position], onItemClick)
    }

    class CertificateVH(rowView: View) : RecyclerView.ViewHolder(rowView) {

        fun bind(data: Certificate, onItemClick: (Certificate) -> Unit) {
            itemView.findViewById<TextView>(R.id.name).text = data.certLevel

            // Each bind replaces the row's previous listener, so a recycled row reports the
            // certificate it now shows, not an earlier one.
            itemView.setOnClickListener {
                onItemClick(data)
            }
        }
    }
}
