/*
 * Shows chat sessions in a RecyclerView, one row per session with its title and an optional delete
 * control. Row and delete clicks hand the bound ChatSession to the constructor callbacks.
 * updateData swaps in a new list and redraws every row.
 */
package com.garretia.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garretia.app.R
import com.garretia.app.model.ChatSession

class SessionAdapter(
    private var sessions: List<ChatSession>,
    private val onSessionClick: (ChatSession) -> Unit,
    private val onSessionDelete: ((ChatSession) -> Unit)? = null
) : RecyclerView.Adapter<SessionAdapter.SessionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_session, parent, false)
        return SessionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = sessions[position]
        holder.title.text = session.title

        // The lambda captures the session at bind time, so a recycled row reports its new session
        // only after it is rebound.
        holder.itemView.setOnClickListener {
            onSessionClick(session)
        }

        holder.deleteBtn.setOnClickListener {
            onSessionDelete?.invoke(session)
        }

        // 根据是否有删除回调显示/隐藏删除按钮
        holder.deleteBtn.visibility = if (onSessionDelete != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun getItemCount() = sessions.size

    fun updateData(newSessions: List<ChatSession>) {
        sessions = newSessions
        // This rebinds all rows without diffing, which also refreshes each row's captured session.
        notifyDataSetChanged()
    }

    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.sessionTitle)
        val deleteBtn: TextView = itemView.findViewById(R.id.sessionDelete)
    }
}
