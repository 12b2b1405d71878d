package com.garretia.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.R
import com.garretia.app.model.Agent

/**
 * 智能体列表，点击一行把该智能体交给 onClick
 */
class AgentAdapter(
    private val agents: List<Agent>,
    private val onClick: (Agent) -> Unit
) : RecyclerView.Adapter<AgentAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: TextView = itemView.findViewById(R.id.agentIcon)
        val name: TextView = itemView.findViewById(R.id.agentName)
        val desc: TextView = itemView.findViewById(R.id.agentDesc)
        val userCount: TextView = itemView.findViewById(R.id.userCount)
        val creator: TextView = itemView.findViewById(R.id.creatorText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_agent, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val agent = agents[position]
        holder.icon.text = agent.iconEmoji
        holder.name.text = agent.name
        holder.desc.text = agent.description
        holder.userCount.text = agent.userCount
        holder.creator.text = agent.creator
        holder.itemView.setOnClickListener { onClick(agent) }
    }

    override fun getItemCount() = agents.size
}
