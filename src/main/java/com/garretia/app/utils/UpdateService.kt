/*
 * Keeps a foreground notification up while an update runs. ACTION_START resets the shared progress
 * fields and goes foreground. ACTION_STOP removes the notification and stops the service. The
 * companion's volatile fields are written from outside, e.g. by UpdateApplyActivity. The
 * notification reflects them only when it is rebuilt, at start or through updateProgress.
 */
package com.garretia.app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 应用内更新保活服务 — 通知栏显示更新进度
 */
class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
        private const val CHANNEL_ID = "update_channel"
        private const val NOTIFY_ID = 1001

        const val ACTION_START = "com.garretia.app.action.UPDATE_START"
        const val ACTION_STOP = "com.garretia.app.action.UPDATE_STOP"
        const val EXTRA_VERSION = "version_name"

        /** 下载进度百分比（外部读写，-1=未开始） */
        @Volatile
        var progressPercent = -1

        /** 当前状态文本 */
        @Volatile
        var statusText = "准备更新..."
    }

    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val version = intent.getStringExtra(EXTRA_VERSION) ?: ""
                // Reset here so the first notification starts at 0% with the version in its text.
                progressPercent = 0
                statusText = "正在下载 $version..."
                startForeground(NOTIFY_ID, buildNotify())
                Log.i(TAG, "保活服务已启动")
            }
            ACTION_STOP -> {
                // STOP_FOREGROUND_REMOVE also removes the notification, so no stale progress stays
                // visible.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                Log.i(TAG, "保活服务已停止")
            }
        }
        // If the system restarts the service after killing it, the redelivered intent is null,
        // matches neither action, and nothing happens.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 外部调用更新进度 */
    fun updateProgress(pct: Int, text: String) {
        // Writes the shared fields before rebuilding, so the posted notification shows these
        // values. A failure to notify is ignored.
        progressPercent = pct
        statusText = text
        try {
            notificationManager.notify(NOTIFY_ID, buildNotify())
        } catch (_: Exception) {}
    }

    private fun createChannel() {
        // Low importance gives a silent notification, and no badge is shown.
        val ch = NotificationChannel(
            CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "更新进度通知"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(ch)
    }

    /**
     * Values outside 0..100 are drawn as 0, so the initial -1 shows an empty bar. The bar is
     * indeterminate only when progressPercent is exactly 200.
     */
    private fun buildNotify(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("佛心AI 更新")
        .setContentText(statusText)
        .setProgress(100, if (progressPercent in 0..100) progressPercent else 0, progressPercent == 200)
        .setOngoing(true)
        .setAutoCancel(false)
        .build()
}
