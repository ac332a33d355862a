/*
 * Binds a list of chat bubbles to rows that each hold a left (coach) layout and a right (self)
 * layout. For each position, setupView fills only the side that matches isCoach and hides the
 * other, so every row shows one bubble. The context passed in must be an Activity, because its
 * layout inflater is taken by a cast at construction.
 */
package com.welranor.myneoapp.message

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.BubbleMessage

class MessageAdapter(context: Context, private val messageBubbleList: List<BubbleMessage>) : RecyclerView.Adapter<MessageAdapter.MyViewHolder>() {
    private val inflater: LayoutInflater = (context as Activity).layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(inflater.inflate(R.layout.layout_message_bubble, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, pos: Int) {
        setupView(holder, pos)
    }

    override fun getItemCount(): Int {
        return messageBubbleList.size
    }

    private fun setupView(holder: MyViewHolder, pos: Int) {
        val m: BubbleMessage = messageBubbleList[pos]
        if (m.isCoach) {
            // When the coach's account is null, the name falls back to the label "Coach".
            holder.tvRemoteName.text = m.account ?: "Coach"
            holder.tvRemoteMsg.text = m.message
            // A background of 0 means none and clears the one a reused holder may still show.
            holder.tvRemoteName.setBackgroundResource(m.background)
        } else {
            holder.tvSelfName.text = m.account
            holder.tvSelfMsg.text = m.message
        }
        // Both layouts are set on every bind because a reused holder may still show the side from
        // its previous position.
        holder.layoutLeft.visibility = if (m.isCoach) View.VISIBLE else View.GONE
        holder.layoutRight.visibility = if (m.isCoach) View.GONE else View.VISIBLE
    }

    /**
     * Looks up the views of both sides once per inflated row, so binding does no lookups.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRemoteName: TextView
        val tvRemoteMsg: TextView
        val tvSelfName: TextView
        val tvSelfMsg: TextView
        val layoutLeft: LinearLayout
        val layoutRight: LinearLayout

        init {
            tvRemoteName = itemView.findViewById(R.id.tvCoachName)
            tvRemoteMsg = itemView.findViewById(R.id.messageLeft)
            tvSelfName = itemView.findViewById(R.id.tvSelfName)
            tvSelfMsg = itemView.findViewById(R.id.messageRight)
            layoutLeft = itemView.findViewById(R.id.layoutLeft)
            layoutRight = itemView.findViewById(R.id.layoutRight)
        }
    }
}
