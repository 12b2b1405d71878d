/*
 * Shows upscale tasks as rows whose progress bar, thumbnail, status text and tap handling depend
 * on each task's status, with a mode and start-time line below. submitList swaps in a whole new
 * list and redraws every row. Only rows of finished tasks react to taps, and they pass the task to
 * the onViewResult callback.
 */
package com.garretia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.utils.ImageUpscalerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 超分/增强任务列表适配器 */
class UpscaleTaskAdapter(
    private val onViewResult: (ImageUpscalerManager.UpscaleTask) -> Unit
) : RecyclerView.Adapter<UpscaleTaskAdapter.ViewHolder>() {

    private var tasks: List<ImageUpscalerManager.UpscaleTask> = emptyList()

    /**
     * Replaces the list reference without diffing, so every visible row is bound again.
     */
    fun submitList(list: List<ImageUpscalerManager.UpscaleTask>) {
        tasks = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_upscale_task, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = tasks[position]

        // Each branch sets both visibilities and the click listener because holders are recycled.
        // A row reused from a finished task would otherwise keep its thumbnail or tap handler.
        when (task.status) {
            ImageUpscalerManager.Status.PROCESSING -> {
                holder.progress.visibility = View.VISIBLE
                holder.thumb.visibility = View.GONE
                holder.statusText.text = "\u23F3 \u5904\u7406\u4E2D..."
                holder.statusText.setTextColor(0xFF4A90D9.toInt())
                holder.itemView.setOnClickListener(null)
            }
            ImageUpscalerManager.Status.DONE -> {
                holder.progress.visibility = View.GONE
                holder.thumb.visibility = View.VISIBLE
                holder.statusText.text = "\u2705 \u5B8C\u6210"
                holder.statusText.setTextColor(0xFF4CAF50.toInt())
                // Show thumbnail + click to open
                val bmp = ImageUpscalerManager.getBitmapForTask(task)
                if (bmp != null) {
                    holder.thumb.setImageBitmap(bmp)
                } else {
                    holder.thumb.setImageDrawable(null)
                }
                holder.itemView.setOnClickListener {
                    onViewResult(task)
                }
            }
            ImageUpscalerManager.Status.ERROR -> {
                holder.progress.visibility = View.GONE
                holder.thumb.visibility = View.GONE
                // When the task has no error message, a fixed fallback text is shown.
                holder.statusText.text = "\u274C ${task.error ?: "\u5931\u8D25"}"
                holder.statusText.setTextColor(0xFFE53935.toInt())
                holder.itemView.setOnClickListener(null)
            }
            else -> {
                holder.progress.visibility = View.GONE
                holder.thumb.visibility = View.GONE
                holder.statusText.text = ""
                holder.itemView.setOnClickListener(null)
            }
        }

        // Enhance tasks get a fixed label. Any other mode shows the magnify value, so 4 becomes
        // "4x" followed by a fixed suffix.
        val modeName = if (task.mode == "enhance") "\u589E\u5F3A" else "${task.magnify}x\u8D85\u5206"
        // startTime is read as epoch milliseconds and shown as hours, minutes and seconds in local
        // time.
        val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(task.startTime))
        holder.modeText.text = "$modeName \u00B7 $timeStr"
    }

    override fun getItemCount(): Int = tasks.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.upscaleThumb)
        val progress: ProgressBar = view.findViewById(R.id.upscaleProgress)
        val statusText: TextView = view.findViewById(R.id.upscaleStatus)
        val modeText: TextView = view.findViewById(R.id.upscaleMode)
    }
}
