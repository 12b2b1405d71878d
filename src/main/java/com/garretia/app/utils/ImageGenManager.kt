/*
 * Runs image generations in the background and keeps the state of every task in one observable
 * list, with the newest task first. startGeneration adds a GENERATING task, then a coroutine on
 * the shared scope calls ImageGenClient.generate with a 60-second limit. On success the task
 * becomes UPLOADING and autoUploadToCloud finishes it as DONE, whether or not the upload works; a
 * failure or timeout ends it as ERROR. Every state change goes through updateTask, which swaps the
 * matching task for a changed copy, so collectors receive a new list.
 */
package com.garretia.app.utils

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.garretia.app.network.FoxinCloudClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 图片生成任务管理器（单例）
 *
 * 支持并发任务：每个任务异步执行、独立管理状态。
 *
 * 使用：
 *   - 启动任务：ImageGenManager.startGeneration(prompt, model, size)
 *   - 订阅状态：ImageGenManager.tasks
 */
object ImageGenManager {

    private const val TAG = "ImageGenManager"

    /** Task ids: the start time in ms, moved up by one when a task started in the same ms. */
    private val lastId = java.util.concurrent.atomic.AtomicLong()

    init {
        Log.d(TAG, "ImageGenManager 初始化")
    }

    /** 任务状态枚举 */
    enum class Status {
        IDLE,       // 待开始
        GENERATING, // 生成中
        UPLOADING,  // 上传中
        DONE,       // 已完成
        ERROR       // 出错
    }

    /** 单个生成任务 */
    data class GenTask(
        val id: Long = lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) },
        val status: Status = Status.IDLE,
        val prompt: String = "",
        val imageBytes: ByteArray? = null,   // 生成成功的图片字节
        val error: String? = null,           // 错误信息
        val cloudPath: String? = null,       // 上传成功的云盘路径
        val startTime: Long = System.currentTimeMillis(),
        val endTime: Long = 0L
    ) {
        // While endTime is still 0 the duration counts up to now; with a start of 1000 and an end
        // of 2500 it stays fixed at 1500.
        val duration: Long get() = if (endTime > 0) endTime - startTime else System.currentTimeMillis() - startTime
        // Only id and status decide equality, so a copy that changes just imageBytes, error or
        // cloudPath compares equal to the old task.
        override fun equals(other: Any?): Boolean { if (this === other) return true; if (other !is GenTask) return false; return id == other.id && status == other.status }
        override fun hashCode(): Int = id.hashCode()
    }

    // 全局任务状态流
    private val _tasks = MutableStateFlow<List<GenTask>>(emptyList())
    val tasks: StateFlow<List<GenTask>> = _tasks

    // 所有任务共享的协程 Scope（SupervisorJob：单个任务失败不影响其他）
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 发起一个新的图片生成任务
     */
    fun startGeneration(prompt: String, model: String = "", size: String = "1024:1024") {
        val newTask = GenTask(status = Status.GENERATING, prompt = prompt)
        // Prepending keeps the list newest first.
        _tasks.value = listOf(newTask) + _tasks.value

        // Only the id is kept, because each update replaces the task object with a copy.
        val taskId = newTask.id

        // The scope runs on Dispatchers.Main, so the task updates below happen on the main thread.
        scope.launch {
            try {
                // 60 秒超时保护
                val result = withTimeout(60_000L) {
                    ImageGenClient.generate(prompt, model, size, 1)
                }

                if (result.success && result.imageBytes != null) {
                    Log.d(TAG, "图片生成成功，${result.imageBytes.size} bytes")
                    // No endTime is set yet; autoUploadToCloud sets it when the task reaches DONE.
                    updateTask(taskId) { it.copy(status = Status.UPLOADING, imageBytes = result.imageBytes) }

                    // 自动上传到云盘
                    autoUploadToCloud(taskId, prompt, result.imageBytes)
                } else {
                    Log.w(TAG, "图片生成失败: ${result.error}")
                    updateTask(taskId) { it.copy(status = Status.ERROR, error = result.error ?: "生成失败", endTime = System.currentTimeMillis()) }
                }
            } catch (e: TimeoutCancellationException) {
                // This catch must come before the generic Exception catch, or a timeout would be
                // reported with the exception's own message.
                Log.w(TAG, "图片生成超时(60s)")
                updateTask(taskId) { it.copy(status = Status.ERROR, error = "生成超时，请稍后重试", endTime = System.currentTimeMillis()) }
            } catch (e: Exception) {
                Log.e(TAG, "生成异常: ${e.message}", e)
                updateTask(taskId) { it.copy(status = Status.ERROR, error = e.message ?: "未知错误", endTime = System.currentTimeMillis()) }
            }
        }
    }

    /** 自动上传图片到 Foxin 云盘（保存路径 /foxin/{用户名}/AI_*.png） */
    private suspend fun autoUploadToCloud(taskId: Long, prompt: String, bytes: ByteArray) {
        try {
            // The Application is fetched by reflection; any failure there gives null.
            val context = try {
                Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application
            } catch (_: Exception) { null }

            if (context == null) {
                // Without a context the task still ends as DONE, just with no cloudPath.
                updateTask(taskId) { it.copy(status = Status.DONE, endTime = System.currentTimeMillis()) }
                return
            }

            val userManager = UserManager.getInstance(context)
            val token = userManager.currentToken

            // A null or empty token skips the upload.
            if (token.isNullOrEmpty()) {
                Log.w(TAG, "未登录，跳过云盘上传")
                updateTask(taskId) { it.copy(status = Status.DONE, endTime = System.currentTimeMillis()) }
                return
            }

            val username = userManager.currentUsername ?: "user"
            // Every character outside the allowed class becomes an underscore, so "a.b c" turns
            // into "a_b_c".
            val safeUsername = username.replace(Regex("[^a-zA-Z0-9_\\u4e00-\\u9fff-]"), "_")
            val timestamp = System.currentTimeMillis()
            // 文件名用时间戳区分
            val fileName = "AI_${safeUsername}_${timestamp}.png"
            // For the user "bob" at time 1700 this gives /foxin/bob/AI_bob_1700.png.
            val cloudPath = "/foxin/$safeUsername/$fileName"

            val cloudClient = FoxinCloudClient(token = token)
            // The upload runs on the IO dispatcher, and its result is checked through isSuccess
            // below.
            val uploadResult = withContext(Dispatchers.IO) { cloudClient.upload(cloudPath, bytes, "image/png") }

            if (uploadResult.isSuccess) {
                Log.d(TAG, "图片已上传到云盘: $cloudPath")
                updateTask(taskId) { it.copy(status = Status.DONE, cloudPath = cloudPath, endTime = System.currentTimeMillis()) }
            } else {
                Log.w(TAG, "云盘上传失败: ${uploadResult.exceptionOrNull()?.message}")
                // A failed upload also ends as DONE; only the null cloudPath tells it apart from a
                // successful one.
                updateTask(taskId) { it.copy(status = Status.DONE, endTime = System.currentTimeMillis()) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "云盘上传异常", e)
            updateTask(taskId) { it.copy(status = Status.DONE, endTime = System.currentTimeMillis()) }
        }
    }

    private fun updateTask(taskId: Long, transform: (GenTask) -> GenTask) {
        // An id that is no longer in the list, for example after clearAll, leaves the list
        // unchanged.
        _tasks.value = _tasks.value.map { if (it.id == taskId) transform(it) else it }
    }

    /** 将任务图片解码为 Bitmap */
    fun getBitmapForTask(task: GenTask): Bitmap? {
        val bytes = task.imageBytes ?: return null
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** 清空所有任务 */
    fun clearAll() {
        // Running coroutines are not cancelled; their later updates find no task and change
        // nothing.
        _tasks.value = emptyList()
    }
}
