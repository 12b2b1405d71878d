package com.garretia.app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.R
import com.garretia.app.model.Message

/**
 * 聊天消息列表：用户消息靠右蓝色气泡，AI 消息靠左灰色气泡。
 */
class MessageAdapter(
    private val messages: List<Message>
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.messageText.text = message.content
        holder.messageText.setBackgroundResource(
            if (message.isUser) R.drawable.message_user_background else R.drawable.message_ai_background
        )
        (holder.messageText.layoutParams as FrameLayout.LayoutParams).gravity =
            if (message.isUser) Gravity.END else Gravity.START
    }

    override fun getItemCount() = messages.size

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.messageText)
    }
}
