package com.garretia.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 云盘文件列表，行布局用系统的 simple_list_item_2（名称 + 大小/时间）
 */
class CloudFileAdapter(
    private var items: List<CloudFile>,
    private val onItemClick: (CloudFile) -> Unit,
    private val onItemLongClick: (CloudFile) -> Unit
) : RecyclerView.Adapter<CloudFileAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(android.R.id.text1)
        val info: TextView = itemView.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = items[position]
        holder.name.text = if (file.isDir) "📁 ${file.name}" else "📄 ${file.name}"
        holder.info.text = if (file.isDir) file.mtime else "${file.size} B  ${file.mtime}"
        holder.itemView.setOnClickListener { onItemClick(file) }
        holder.itemView.setOnLongClickListener {
            onItemLongClick(file)
            true
        }
    }

    override fun getItemCount() = items.size

    /**
     * 替换整个列表并刷新
     */
    fun updateData(newItems: List<CloudFile>) {
        items = newItems
        notifyDataSetChanged()
    }
}
