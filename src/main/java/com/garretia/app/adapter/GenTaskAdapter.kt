/*
 * Shows image-generation tasks as RecyclerView rows; ListAdapter diffs each submitted list of
 * GenTaskItem values through DiffCallback, and fromGenTask builds those values from
 * ImageGenManager tasks. Each bind sets widget visibility and the status label from the task's
 * status. For finished tasks, it looks up the thumbnail in ImageGenManager's live task list. It
 * then formats the start time and elapsed time and wires the view and cloud buttons to the two
 * callbacks.
 */
package com.garretia.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.R
import com.garretia.app.utils.ImageGenManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GenTaskAdapter(
    private val onViewImage: (GenTaskItem) -> Unit,
    private val onOpenCloud: (GenTaskItem) -> Unit
) : ListAdapter<GenTaskItem, GenTaskAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.taskThumb)
        val progress: ProgressBar = view.findViewById(R.id.taskProgress)
        val errorIcon: TextView = view.findViewById(R.id.taskErrorIcon)
        val prompt: TextView = view.findViewById(R.id.taskPrompt)
        val status: TextView = view.findViewById(R.id.taskStatus)
        val meta: TextView = view.findViewById(R.id.taskMeta)
        val actions: View = view.findViewById(R.id.taskActions)
        val viewBtn: TextView = view.findViewById(R.id.taskViewBtn)
        val cloudBtn: TextView = view.findViewById(R.id.taskCloudBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gen_task, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = getItem(position)

        holder.prompt.text = task.prompt

        // Every branch sets thumb, progress, error icon and actions visibility, because recycled
        // holders would otherwise keep the previous task's state.
        when (task.status) {
            ImageGenManager.Status.GENERATING, ImageGenManager.Status.UPLOADING -> {
                holder.thumb.visibility = View.GONE
                holder.progress.visibility = View.VISIBLE
                holder.errorIcon.visibility = View.GONE
                holder.actions.visibility = View.GONE
                // GENERATING and UPLOADING share the spinner layout and blue colour and differ
                // only in this label.
                holder.status.text = if (task.status == ImageGenManager.Status.GENERATING)
                    "🔄 生成中..." else "☁️ 上传云盘中..."
                // The hex literal is beyond Int range, so Kotlin makes it a Long; toInt() keeps
                // the low 32 bits, giving the opaque ARGB int setTextColor takes.
                holder.status.setTextColor(0xFF4A90D9.toInt())
            }
            ImageGenManager.Status.DONE -> {
                holder.progress.visibility = View.GONE
                holder.errorIcon.visibility = View.GONE
                holder.actions.visibility = View.VISIBLE
                // A non-null cloudPath means the finished image was also saved to cloud storage.
                holder.status.text = if (task.cloudPath != null) "✅ 已保存到云盘" else "✅ 生成完成"
                holder.status.setTextColor(0xFF4CAF50.toInt())
                // 显示缩略图
                val bmp = ImageGenManager.tasks.value
                    .firstOrNull { it.id == task.id }
                    ?.let { ImageGenManager.getBitmapForTask(it) }
                // The item carries no image, so the bitmap is fetched by id from ImageGenManager's
                // current tasks; if that task is gone or yields no bitmap, a placeholder drawable
                // is shown instead.
                if (bmp != null) {
                    holder.thumb.setImageBitmap(bmp)
                    holder.thumb.visibility = View.VISIBLE
                } else {
                    holder.thumb.visibility = View.VISIBLE
                    holder.thumb.setImageResource(R.drawable.search_bg)
                }
            }
            ImageGenManager.Status.ERROR -> {
                holder.thumb.visibility = View.GONE
                holder.progress.visibility = View.GONE
                holder.errorIcon.visibility = View.VISIBLE
                holder.actions.visibility = View.GONE
                // A null error falls back to a generic failure label.
                holder.status.text = "❌ ${task.error ?: "失败"}"
                holder.status.setTextColor(0xFFE53935.toInt())
            }
            else -> {
                holder.thumb.visibility = View.GONE
                holder.progress.visibility = View.GONE
                holder.errorIcon.visibility = View.GONE
                holder.actions.visibility = View.GONE
            }
        }

        // 时间信息
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timeStr = sdf.format(Date(task.startTime))
        // An endTime of 0 or less means the task has not finished, so no duration is shown.
        val duration = if (task.endTime > 0) {
            // Integer division truncates: 125400 ms gives 125 s, shown as "2m5s"; 45000 ms gives
            // "45s".
            val sec = (task.endTime - task.startTime) / 1000
            if (sec < 60) "${sec}s" else "${sec / 60}m${sec % 60}s"
        } else ""
        holder.meta.text = "$timeStr  $duration"

        // Listeners are reset on every bind so they capture this row's current task rather than
        // one bound earlier.
        holder.viewBtn.setOnClickListener { onViewImage(task) }
        holder.cloudBtn.visibility = if (task.cloudPath != null) View.VISIBLE else View.GONE
        holder.cloudBtn.setOnClickListener { onOpenCloud(task) }
    }

    /**
     * Rows match by id, and contents compare with the data class equals over all seven fields, so
     * a change in status, error, cloudPath or endTime rebinds that row.
     */
    class DiffCallback : DiffUtil.ItemCallback<GenTaskItem>() {
        override fun areItemsTheSame(old: GenTaskItem, new: GenTaskItem) = old.id == new.id
        override fun areContentsTheSame(old: GenTaskItem, new: GenTaskItem) = old == new
    }

    companion object {
        /**
         * Copies the seven shown fields, so each submitted list holds the values current when it
         * was built.
         */
        fun fromGenTask(genTask: ImageGenManager.GenTask) = GenTaskItem(
            id = genTask.id,
            prompt = genTask.prompt,
            status = genTask.status,
            error = genTask.error,
            cloudPath = genTask.cloudPath,
            startTime = genTask.startTime,
            endTime = genTask.endTime
        )
    }
}
