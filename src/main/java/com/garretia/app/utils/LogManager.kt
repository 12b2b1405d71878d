/*
 * Collects app log entries at four levels, echoing each one to logcat, appending it to a per-day
 * text file in the cache directory and queuing it in memory for a JSON POST upload. init must run
 * first: it reads the device id, creates the log directory and starts a coroutine that calls flush
 * every 30 seconds. Until then, and while disabled, write drops every entry. flush moves up to 20
 * queued entries out of the shared synchronized buffer and hands them to a background upload; a
 * failed upload only logs a warning and nothing is requeued.
 */
package com.garretia.app.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ==============================================================
 * FoxinAI 日志管理器
 * ==============================================================
 *
 * 功能：
 * - 关键操作日志记录（指令/工具调用/错误/性能）
 * - 本地文件存储（logcat 可查，不扰动）
 * - 服务器批量上报（API: /log.php）
 * - 自动清理超大日志文件
 *
 * 日志级别：
 * - DEBUG: 详细流程
 * - INFO:  关键事件（指令发送/执行/结果）
 * - WARN:  异常但不阻断（审批超时/API降级）
 * - ERROR: 阻断性错误（崩溃/数据损坏/解析失败）
 *
 * 上报策略：
 * - 累积 10 条或每 30 秒批量上传
 * - 单次 POST 最多 20 条
 * - 失败静默丢弃（不阻塞主流程）
 */
object LogManager {

    private const val TAG = "FoxinLog"
    private const val LOG_API = "https://logs.example/log.php"

    // ================================================================
    // 配置参数
    // ================================================================
    private const val BUFFER_SIZE = 10             // 缓冲区上限
    /**
     * Also the period of the timer loop started in init, so queued entries wait at most about this
     * long unless the buffer fills first.
     */
    private const val FLUSH_INTERVAL_MS = 30_000L  // 自动上报间隔
    /**
     * flush takes at most this many per call; with BUFFER_SIZE at 10, a size-triggered flush
     * normally sends 10.
     */
    private const val MAX_BATCH = 20               // 单次上报最大条数
    /**
     * Trim target used only once the day's file passes 200,000 bytes; the newest 500 lines are
     * kept.
     */
    private const val MAX_LOCAL_LINES = 500        // 本地文件保留行数

    // ================================================================
    // 状态
    // ================================================================
    private var initialized = false
    /**
     * Sent as the X-User-Id header and 0 until setUserId runs; it is read at upload time, so a
     * batch carries the id current when sent, not when logged.
     */
    private var userId: Int = 0
    private var deviceId: String = "unknown"
    private var enabled = true                     // 日志开关

    // 内存缓冲区
    private val logBuffer = Collections.synchronizedList(mutableListOf<LogEntry>())

    // 本地日志文件
    private lateinit var logDir: File

    // JSON 和 HTTP
    private val gson = Gson()
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // 协程
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept so destroy can cancel the periodic loop; the scope itself is never cancelled.
     */
    private var flushJob: Job? = null

    // ================================================================
    // 日志条目
    // ================================================================
    data class LogEntry(
        val level: String,
        val tag: String,
        val message: String,
        val detail: Any? = null,
        val timestamp: Long = System.currentTimeMillis()
    )

    // ================================================================
    // 初始化
    // ================================================================
    fun init(context: Context) {
        /**
         * A second init is ignored, so one timer loop and one startup entry exist per
         * initialization; destroy clears the flag so init can run again.
         */
        if (initialized) return
        initialized = true

        // 获取设备 ID
        deviceId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        // 本地日志目录
        logDir = File(context.cacheDir, "foxin_logs")
        if (!logDir.exists()) logDir.mkdirs()

        // 启动定时上报
        flushJob = scope.launch {
            // Runs until destroy cancels flushJob; delay is where the cancellation takes effect.
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                flush()
            }
        }

        // 记录启动日志
        i("FoxinLog", "应用启动", mapOf(
            "device" to deviceId,
            "model" to android.os.Build.MODEL,
            "sdk" to android.os.Build.VERSION.SDK_INT,
            "brand" to android.os.Build.BRAND
        ))
    }

    /** 设置当前用户 ID */
    fun setUserId(uid: Int) {
        userId = uid
    }

    /** 开关日志 */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    // ================================================================
    // 日志接口
    // ================================================================
    fun d(tag: String, message: String, detail: Any? = null) = write("DEBUG", tag, message, detail)
    fun i(tag: String, message: String, detail: Any? = null) = write("INFO", tag, message, detail)
    fun w(tag: String, message: String, detail: Any? = null) = write("WARN", tag, message, detail)
    fun e(tag: String, message: String, detail: Any? = null) = write("ERROR", tag, message, detail)

    // ================================================================
    // 核心写入
    // ================================================================
    private fun write(level: String, tag: String, message: String, detail: Any?) {
        // Entries logged before init or while disabled are dropped entirely: no logcat, file or
        // buffer.
        if (!enabled || !initialized) return

        // 写入 logcat（方便调试）
        when (level) {
            "DEBUG" -> Log.d(tag, message)
            "WARN" -> Log.w(tag, message)
            "ERROR" -> Log.e(tag, message)
            else -> Log.i(tag, message)
        }

        // The default timestamp is fixed here and gives the time shown in the file line; the
        // uploaded payload does not include it.
        val entry = LogEntry(level, tag, message, detail)

        // 写入本地文件
        writeToLocalFile(entry)

        // 加入缓冲区
        logBuffer.add(entry)

        // 缓冲区满 → 立即上报
        if (logBuffer.size >= BUFFER_SIZE) {
            // Runs on the caller's thread but only moves entries and launches the network call, so
            // the caller does not wait for the upload.
            flush()
        }
    }

    // ================================================================
    // 本地文件写入
    // ================================================================
    private fun writeToLocalFile(entry: LogEntry) {
        try {
            // The file name uses today's date at write time, while the time inside the line comes
            // from the entry's timestamp.
            val date = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(java.util.Date())
            val time = java.text.SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                .format(java.util.Date(entry.timestamp))

            val file = File(logDir, "foxin-$date.log")
            val line = "[$time] [${entry.level}/${entry.tag}] ${entry.message}"

            // Locking on logDir serializes appends and trims from concurrent callers writing to
            // the same file.
            synchronized(logDir) {
                file.appendText(line + "\n")

                // 超大文件清理
                if (file.length() > 200_000) { // > 200KB
                    // Trimming needs both more than 200 KB and more than 500 lines; e.g. 3,000
                    // lines of about 70 bytes (210 KB) are rewritten as the last 500, about 35 KB,
                    // and the file then grows until the next threshold.
                    val lines = file.readLines()
                    if (lines.size > MAX_LOCAL_LINES) {
                        file.writeText(lines.takeLast(MAX_LOCAL_LINES).joinToString("\n") + "\n")
                    }
                }
            }
        } catch (e: Exception) {
            // Failures reach logcat only, so a file problem never stops buffering or upload.
            Log.w(TAG, "本地日志写入失败: ${e.message}")
        }
    }

    // ================================================================
    // 批量上报（发送到服务器）
    // ================================================================
    @Synchronized
    fun flush() {
        // Quick exit without the list lock; emptiness is checked again after the batch is taken.
        if (logBuffer.isEmpty()) return

        val batch = mutableListOf<LogEntry>()
        // Holding the list's own monitor makes take and removeAll one step against concurrent add
        // calls from write.
        synchronized(logBuffer) {
            // Oldest first: with 25 queued entries, the first 20 go and 5 remain for the next
            // flush.
            batch.addAll(logBuffer.take(MAX_BATCH))
            logBuffer.removeAll(batch.toSet())
        }

        if (batch.isEmpty()) return

        // 异步上报，不阻塞主线程
        scope.launch {
            // Runs in the IO scope; its SupervisorJob keeps a failed child from cancelling the
            // timer loop.
            uploadBatch(batch)
        }
    }

    private suspend fun uploadBatch(batch: List<LogEntry>) {
        try {
            // A String detail is sent as-is and any other object as its Gson JSON text.
            val payload = batch.map { entry ->
                mapOf(
                    "level" to entry.level,
                    "tag" to entry.tag,
                    "message" to entry.message,
                    "detail" to entry.detail?.let {
                        if (it is String) it else gson.toJson(it)
                    }
                )
            }

            val json = gson.toJson(payload)

            val request = Request.Builder()
                .url(LOG_API)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Device-Id", deviceId)
                .addHeader("X-User-Id", userId.toString())
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()

            // The blocking execute call runs on an IO thread, never the thread that logged.
            val response = withContext(Dispatchers.IO) {
                okHttp.newCall(request).execute()
            }

            // A non-2xx answer only produces a warning; the batch is not retried.
            if (!response.isSuccessful) {
                Log.w(TAG, "日志上传失败: ${response.code}")
            }
            response.close()
        } catch (e: Exception) {
            // 日志上报失败，静默丢弃（不抛出，避免循环）
            Log.w(TAG, "日志上传异常: ${e.message}")
        }
    }

    // ================================================================
    // 获取本地日志文件内容
    // ================================================================
    fun getLocalLogs(lines: Int = 100): String {
        // Before init there is no directory, so an empty string is returned instead of throwing.
        if (!::logDir.isInitialized) return ""
        try {
            val date = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(java.util.Date())
            val file = File(logDir, "foxin-$date.log")
            if (!file.exists()) return ""

            // Reads the whole file and keeps the last lines, 100 by default; only today's file is
            // read, so entries from earlier days are not returned.
            return file.readLines().takeLast(lines).joinToString("\n")
        } catch (e: Exception) {
            return "读取日志失败: ${e.message}"
        }
    }

    // ================================================================
    // 清理和销毁
    // ================================================================
    fun destroy() {
        // Only one batch of at most MAX_BATCH entries is taken here. Any remainder stays in the
        // buffer. The scope stays alive, so that upload finishes and a later init can start again.
        flush()
        flushJob?.cancel()
        // With the flag cleared, write drops new entries until init runs again and restarts the
        // timer.
        initialized = false
    }
}
