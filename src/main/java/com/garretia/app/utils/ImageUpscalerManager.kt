/*
 * Runs image upscaling jobs in a process-wide coroutine scope and publishes their progress as an
 * immutable task list in a StateFlow. startProcessing prepends a PROCESSING task, then a coroutine
 * calls ImageUpscalerClient.upscale under a 150-second limit and swaps that task, matched by id,
 * for a DONE or ERROR copy. Each change writes a whole new list, so collectors see every step.
 * clearAll empties the list, and getBitmapForTask decodes a finished result.
 */
package com.garretia.app.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 图片放大任务全局管理器
 * 任务在自身的 scope 中运行，生命周期独立于 UI
 */
object ImageUpscalerManager {

    private const val TAG = "ImageUpscalerManager"

    /** Task ids: the start time in ms, moved up by one when a task started in the same ms. */
    private val lastId = java.util.concurrent.atomic.AtomicLong()

    enum class Status { IDLE, PROCESSING, DONE, ERROR }

    data class UpscaleTask(
        val id: Long = lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) },
        val status: Status = Status.IDLE,
        val imageBytes: ByteArray? = null,
        val resultBytes: ByteArray? = null,
        val resultSize: String? = null,
        val resultUrl: String? = null,
        val mode: String = "enhance",
        val magnify: Int = 2,
        val error: String? = null,
        val startTime: Long = System.currentTimeMillis(),
        val endTime: Long = 0
    ) {
        // A finished task reports its fixed span, while a running one (endTime 0) grows with the
        // clock: start 1000 and now 4000 give 3000.
        val duration: Long get() = if (endTime > 0) endTime - startTime else System.currentTimeMillis() - startTime

        /**
         * Equality uses id and status, so the tasks StateFlow (which drops a value equal to the
         * current one) passes on every status change; hash uses id alone.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UpscaleTask) return false
            return id == other.id && status == other.status
        }

        override fun hashCode(): Int = id.hashCode()
    }

    private val _tasks = MutableStateFlow<List<UpscaleTask>>(emptyList())
    val tasks: StateFlow<List<UpscaleTask>> = _tasks

    /**
     * SupervisorJob keeps one failing job from cancelling the scope's other jobs; the scope is
     * never cancelled here, so jobs outlive any screen.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 启动一个放大任务（在 scope 中独立运行，不依赖 UI）
     */
    fun startProcessing(imageBytes: ByteArray, mode: String = "enhance", magnify: Int = 2) {
        val task = UpscaleTask(
            status = Status.PROCESSING,
            imageBytes = imageBytes,
            mode = mode,
            magnify = magnify
        )
        // New tasks go first, so the list is ordered newest to oldest.
        _tasks.value = listOf(task) + _tasks.value
        val taskId = task.id

        scope.launch {
            try {
                val modeLabel = if (mode == "enhance") "增强" else "${magnify}x超分"
                Log.d(TAG, "开始${modeLabel}")

                // Past 150000 ms, withTimeout cancels the client call and throws
                // TimeoutCancellationException, which is handled by its own catch below.
                val result = withTimeout(150_000L) {
                    ImageUpscalerClient.upscale(imageBytes, mode, magnify)
                }

                val data = result.imageBytes
                // A reply that claims success but carries no bytes is treated as a failure.
                if (result.success && data != null) {
                    Log.d(TAG, "处理成功，${data.size} bytes，尺寸: ${result.size}")
                    updateTask(taskId) { t ->
                        t.copy(
                            status = Status.DONE,
                            resultBytes = data,
                            resultSize = result.size,
                            resultUrl = result.url,
                            endTime = System.currentTimeMillis()
                        )
                    }
                } else {
                    Log.w(TAG, "处理失败: ${result.error}")
                    updateTask(taskId) { t ->
                        t.copy(
                            status = Status.ERROR,
                            error = result.error ?: "处理失败",
                            endTime = System.currentTimeMillis()
                        )
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // This catch has to come before the Exception catch, since
                // TimeoutCancellationException is itself an Exception and would otherwise get the
                // generic message.
                Log.w(TAG, "处理超时(150s)")
                updateTask(taskId) { t ->
                    t.copy(status = Status.ERROR, error = "处理超时，请稍后重试", endTime = System.currentTimeMillis())
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理异常: ${e.message}", e)
                updateTask(taskId) { t ->
                    t.copy(status = Status.ERROR, error = e.message ?: "未知错误", endTime = System.currentTimeMillis())
                }
            }
        }
    }

    private fun updateTask(taskId: Long, transform: (UpscaleTask) -> UpscaleTask) {
        // If no task has this id, for example after clearAll, the list is rebuilt unchanged and
        // the result is dropped.
        _tasks.value = _tasks.value.map { t -> if (t.id == taskId) transform(t) else t }
    }

    /**
     * 获取放大后的 Bitmap，无结果时返回 null
     */
    fun getBitmapForTask(task: UpscaleTask): android.graphics.Bitmap? {
        val bytes = task.resultBytes ?: return null
        // decodeByteArray returns null when the bytes are not a decodable image, so callers get
        // null there too.
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * 清除所有任务
     */
    fun clearAll() {
        // Running jobs keep going, but their later updates find no matching id, so cleared tasks
        // do not come back.
        _tasks.value = emptyList()
    }
}
