/*
 * Downloads an update APK on a background thread, checks it, and hands it to the system installer.
 * The URL comes from the launching intent. Progress goes to this screen's views and to
 * UpdateService's shared companion fields. A file is accepted only when its package name and
 * signing certificates match the running app. It is then opened through a FileProvider content
 * URI, a relaunch alarm is set for 15 seconds later, and two seconds after that the keep-alive
 * service is stopped and the task is closed. If the download or the check fails, `updateFailed`
 * lets Back leave the screen.
 */
package com.garretia.app.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.garretia.app.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 安装引导 Activity — 下载 APK 并提示安装
 */
class UpdateApplyActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "UpdateApplyActivity"
        const val EXTRA_APK_URL = "apk_url"
        const val EXTRA_VERSION = "version_name"

        /**
         * NEW_TASK lets this be started from a non-activity context such as a service. CLEAR_TOP
         * drops any activities above an existing instance in its task.
         */
        fun createIntent(context: Context, apkUrl: String, versionName: String) =
            Intent(context, UpdateApplyActivity::class.java).apply {
                putExtra(EXTRA_APK_URL, apkUrl)
                putExtra(EXTRA_VERSION, versionName)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

        /** 自动重启的延迟时间 */
        private const val RELAUNCH_DELAY_MS = 15_000L
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var detailText: TextView
    /**
     * Guards the delayed stop-and-finish block so it runs at most once. It is only read and
     * written on the main thread.
     */
    private var isFinishingUpdate = false
    /**
     * Volatile because the download thread writes it and onBackPressed reads it on the main
     * thread.
     */
    @Volatile private var updateFailed = false

    private var apkUrl = ""
    private var versionName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 保持屏幕常亮，白色浅色状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 隐藏 ActionBar
        supportActionBar?.hide()

        setContentView(R.layout.activity_update_apply)

        progressBar = findViewById(R.id.updateProgressBar)
        statusText = findViewById(R.id.updateStatusText)
        detailText = findViewById(R.id.updateDetailText)

        // A missing extra becomes an empty string, so the blank check below covers both an absent
        // URL and a blank one.
        apkUrl = intent?.getStringExtra(EXTRA_APK_URL) ?: ""
        versionName = intent?.getStringExtra(EXTRA_VERSION) ?: ""

        // The error text is visible only briefly, since finish() follows right away. The relaunch
        // alarm still fires 15 seconds later.
        if (apkUrl.isBlank()) {
            detailText.text = "更新地址无效"
            scheduleRelaunch()
            finish()
            return
        }

        // 通知服务前台信息
        setProgress("正在更新...", "准备下载...", 0)

        // 在新线程下载
        Thread {
            // Runs off the main thread because of network I/O. downloadApk returns null on any
            // exception, after it has already shown its error text.
            val apkFile = downloadApk()
            if (apkFile != null) {
                if (isSignedByThisApp(apkFile)) {
                    installAndClose(apkFile)
                } else {
                    // The rejected file is deleted so it is not left in the cache directory.
                    apkFile.delete()
                    Log.e(TAG, "安装包校验失败，退出更新")
                    setProgress("更新失败", "安装包校验失败", 0)
                    updateFailed = true
                }
            } else {
                // downloadApk has already shown the error text. No relaunch is scheduled on this
                // path; the activity stays open until Back leaves it.
                Log.e(TAG, "下载失败，退出更新")
                updateFailed = true
            }
        }.start()
    }

    /**
     * Safe to call from the download thread: view updates are posted to the UI thread, while the
     * service fields are written on the caller's thread. The notification only shows these values
     * the next time UpdateService builds it.
     */
    private fun setProgress(status: String, detail: String, pct: Int) {
        runOnUiThread {
            statusText.text = status
            detailText.text = detail
            progressBar.progress = pct
        }
        UpdateService.progressPercent = pct
        UpdateService.statusText = detail
    }

    private fun downloadApk(): File? {
        return try {
            // Uses a fixed name in cacheDir, so each run replaces the previous download.
            val apkFile = File(cacheDir, "foxin_update.apk")
            if (apkFile.exists()) apkFile.delete()

            val url = URL(apkUrl)
            val conn = url.openConnection() as HttpURLConnection
            // Waits up to 10 s to connect and up to 120 s between reads, not 120 s for the whole
            // transfer.
            conn.connectTimeout = 10000
            conn.readTimeout = 120000
            conn.connect()

            // This is -1 when the server sends no length. In that case the percentage below stays
            // 0 for the whole download.
            val totalSize = conn.contentLengthLong
            val inputStream = conn.inputStream
            val outputStream = FileOutputStream(apkFile)

            val buf = ByteArray(8192)
            var downloaded = 0L
            var len: Int

            while (inputStream.read(buf).also { len = it } != -1) {
                outputStream.write(buf, 0, len)
                downloaded += len

                // Multiplying before dividing keeps Long precision, e.g. 4,096,000 of 8,192,000
                // bytes gives 409,600,000 / 8,192,000 = 50. This runs once per chunk of up to 8192
                // bytes.
                val pct = if (totalSize > 0) (downloaded * 100 / totalSize).toInt() else 0
                setProgress("正在更新...", "正在下载 $pct%", pct)
            }

            outputStream.close()
            inputStream.close()
            conn.disconnect()

            Log.i(TAG, "下载完成: ${apkFile.length()} bytes")
            setProgress("正在更新...", "下载完成", 100)

            apkFile
        } catch (e: Exception) {
            // Any failure ends here with the message shown and 0%. That includes a malformed URL,
            // a timeout, or an HTTP error status, which makes HttpURLConnection throw when
            // inputStream is read.
            Log.e(TAG, "下载失败: ${e.message}")
            setProgress("更新失败", e.message ?: "下载出错", 0)
            null
        }
    }

    /**
     * 校验安装包的包名与签名是否与当前应用一致
     */
    @Suppress("DEPRECATION")
    private fun isSignedByThisApp(apkFile: File): Boolean {
        // Compares the sets of certificate strings, so order doesn't matter. A single matching
        // signer passes, but an extra or different signer makes the sets unequal. A null archive,
        // null signatures, an empty set or any exception all give false.
        return try {
            val archive = packageManager.getPackageArchiveInfo(
                apkFile.path,
                PackageManager.GET_SIGNATURES
            ) ?: return false
            if (archive.packageName != packageName) return false
            val own = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val ownSigs = own.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            archiveSigs.isNotEmpty() && archiveSigs == ownSigs
        } catch (e: Exception) {
            Log.e(TAG, "安装包校验异常: ${e.message}")
            false
        }
    }

    private fun installAndClose(apkFile: File) {
        try {
            setProgress("正在更新...", "准备安装...", 100)

            // 使用 FileProvider URI 启动系统安装界面
            val apkUri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is set because
                // the installer runs in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            Log.i(TAG, "启动系统安装界面: $apkUri")
            startActivity(installIntent)

            // 关闭前台服务 + 结束本任务栈
            val handler = Handler(Looper.getMainLooper())
            // Posted to the main looper because installAndClose runs on the download thread, and
            // the Handler's delayed finish needs a looper thread.
            handler.post {
                setProgress("正在更新...", "请在系统弹窗中确认安装", 100)
                // 安装弹窗出现后，安排 15 秒后的自动重启
                scheduleRelaunch()

                // 停止保活服务
                handler.postDelayed({
                    if (!isFinishingUpdate) {
                        isFinishingUpdate = true
                        stopService()
                        // Closes every activity of this app in the current task, not just this
                        // screen.
                        finishAffinity()
                    }
                }, 2000)
            }
        } catch (e: Exception) {
            // A relaunch is still scheduled and the screen stays open. updateFailed is not set on
            // this path, so Back still does nothing.
            Log.e(TAG, "安装失败: ${e.message}")
            setProgress("更新失败", e.message ?: "安装出错", 0)
            scheduleRelaunch()
            // 不 finish，保持本 Activity 存活以防万一
        }
    }

    /**
     * 安排 15 秒后自动重启应用
     */
    private fun scheduleRelaunch() {
        try {
            // Null when the app has no launcher activity. Then no alarm is set.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent == null) {
                Log.w(TAG, "无法获取启动 Intent")
                return
            }

            // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on
            // each call, so a later call replaces the pending alarm instead of adding a second
            // one.
            val pendingIntent = PendingIntent.getActivity(
                this,
                10086,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val triggerTime = System.currentTimeMillis() + RELAUNCH_DELAY_MS

            // Uses wall-clock time and wakes the device even in idle mode, e.g. now + 15,000 ms.
            // Any exception from the system, such as a refused exact-alarm permission, is only
            // logged.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
            Log.i(TAG, "已安排 ${RELAUNCH_DELAY_MS}ms 后自动重启")
        } catch (e: Exception) {
            Log.w(TAG, "安排重启失败: ${e.message}")
        }
    }

    private fun stopService() {
        try {
            val intent = Intent(this, UpdateService::class.java).apply {
                action = UpdateService.ACTION_STOP
            }
            // The stop is delivered as a start command carrying ACTION_STOP, which the service
            // handles in onStartCommand. Any exception is ignored.
            startService(intent)
        } catch (_: Exception) {}
    }

    /**
     * Back leaves this screen, and stops the service, only once the download or its check failed.
     */
    override fun onBackPressed() {
        // 更新过程中不允许返回
        if (updateFailed) { stopService(); super.onBackPressed() }
    }
}
