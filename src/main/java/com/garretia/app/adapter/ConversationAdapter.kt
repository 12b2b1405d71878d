/*
 * Binds a caller-owned mutable list of conversations to RecyclerView rows showing title, last
 * message, an initial-letter avatar and a time. updateList and addOrUpdate edit that same list in
 * place and then send the matching notify call. Taps map the row's current position back to the
 * list and pass that conversation to onItemClick.
 */
package com.garretia.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.R
import com.garretia.app.model.Conversation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ConversationAdapter(
    private val context: Context,
    private val conversations: MutableList<Conversation>,
    private val onItemClick: (Conversation) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    /**
     * Built once and reused on every bind.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormatRecent = SimpleDateFormat("MM/dd", Locale.getDefault())

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarText: TextView = itemView.findViewById(R.id.avatarText)
        val titleText: TextView = itemView.findViewById(R.id.conversationTitle)
        val lastMessageText: TextView = itemView.findViewById(R.id.lastMessage)
        val timeText: TextView = itemView.findViewById(R.id.timeText)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, so rows inserted above it don't redirect the
                // tap; NO_POSITION occurs while a row is being removed or a layout is pending.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onItemClick(conversations[pos])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conv = conversations[position]
        holder.titleText.text = conv.title
        holder.lastMessageText.text = conv.lastMessage.ifEmpty { "点击开始对话" }
        // The avatar is the title's first character, so the title must not be empty.
        holder.avatarText.text = conv.title.first().toString()

        // 时间显示：今天显示时分，否则显示月/日
        val now = Calendar.getInstance()
        val convCal = Calendar.getInstance().apply { timeInMillis = conv.lastTime }
        // Both day of year and year must match: a message at 14:05 today shows "14:05", but one on
        // the same day of year a year earlier shows its month and day.
        holder.timeText.text = if (
            now.get(Calendar.DAY_OF_YEAR) == convCal.get(Calendar.DAY_OF_YEAR) &&
            now.get(Calendar.YEAR) == convCal.get(Calendar.YEAR)
        ) dateFormat.format(Date(conv.lastTime))
        else dateFormatRecent.format(Date(conv.lastTime))
    }

    override fun getItemCount(): Int = conversations.size

    /**
     * Redraws every row because no per-item changes are computed.
     */
    fun updateList(list: List<Conversation>) {
        conversations.clear()
        conversations.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Matched by id: an existing conversation is replaced in place without moving, and a new one
     * is inserted at position 0.
     */
    fun addOrUpdate(conv: Conversation) {
        val idx = conversations.indexOfFirst { it.id == conv.id }
        if (idx >= 0) {
            conversations[idx] = conv
            notifyItemChanged(idx)
        } else {
            conversations.add(0, conv)
            notifyItemInserted(0)
        }
    }
}
