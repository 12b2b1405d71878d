/*
 * Checks a remote JSON manifest for a newer build and, if one is found, shows a dialog that offers
 * to download it. checkUpdate fetches and parses the manifest on an IO coroutine, then hands an
 * UpdateInfo or null to its callback on the main thread; the caller passes that info to
 * showUpdateDialog. On Android 13+ the download button may first ask for notification permission,
 * keeping the dialog, info and activity in fields until handleNotificationPermissionResult is
 * called from the activity's permission callback. Either route ends in doDownload, which starts
 * UpdateService and opens UpdateApplyActivity. A version code the user skips is stored in shared
 * preferences so that later checks ignore that one version.
 */
package com.garretia.app.utils

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.garretia.app.BuildConfig
import com.garretia.app.R

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * getInstance builds the single instance with the application context, so the stored context is
 * not an activity.
 */
class UpdateManager(private val appContext: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_URL = "https://updates.example/update.json"
        const val STORAGE_PERMISSION_REQUEST_CODE = 1004
        /**
         * The activity must forward permission results carrying this code to
         * handleNotificationPermissionResult, or the pending download never starts.
         */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 2001

        @Volatile
        private var INSTANCE: UpdateManager? = null

        /**
         * Double-checked locking: the volatile read avoids the lock once the instance exists, and
         * the second null check stops two racing threads from both constructing one.
         */
        fun getInstance(context: Context): UpdateManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: UpdateManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    // Stores the version code the user chose to skip
    private val skipPrefs = appContext.getSharedPreferences("update_skip", Context.MODE_PRIVATE)

    /**
     * checkUpdate fills these fields from the manifest and never delivers an instance whose apkUrl
     * is blank.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val forceUpdate: Boolean
    )

    /**
     * onResult is called once on the main thread. It gets info only when the server code is above
     * the build's code, differs from the skipped code and has a non-blank apkUrl. Otherwise, or on
     * any exception, it gets null. Example: build 40 with skip 42 gives null for server 42 and
     * info for server 43.
     */
    fun checkUpdate(onResult: (UpdateInfo?) -> Unit) {
        // A new scope is made on each call and is not tied to any lifecycle, so the callback can
        // run after the calling screen has closed.
        CoroutineScope(Dispatchers.IO).launch {
            val currentVersionCode = BuildConfig.VERSION_CODE
            try {
                val url = URL(UPDATE_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // An HTTP error status makes inputStream throw, which ends in the catch with a
                // null result.
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                conn.disconnect()

                // A missing or non-numeric versionCode becomes 0. That does not exceed a valid
                // build code, so such a manifest gives null.
                val serverVersionCode = json.optInt("versionCode", 0)
                // The default of 0 means no version is skipped until the user taps the later
                // button.
                val skipVersionCode = skipPrefs.getInt("skip_version", 0)

                if (serverVersionCode > currentVersionCode && serverVersionCode != skipVersionCode) {
                    // apkUrl falls back to the manifest's downloadUrl key when apkUrl is absent.
                    val info = UpdateInfo(
                        versionCode = serverVersionCode,
                        versionName = json.optString("versionName", ""),
                        apkUrl = json.optString("apkUrl", json.optString("downloadUrl", "")),
                        changelog = json.optString("changelog", ""),
                        forceUpdate = json.optBoolean("forceUpdate", false)
                    )
                    if (info.apkUrl.isBlank()) {
                        Log.w(TAG, "服务端返回的apkUrl为空")
                        withContext(Dispatchers.Main) { onResult(null) }
                        return@launch
                    }
                    withContext(Dispatchers.Main) { onResult(info) }
                } else {
                    withContext(Dispatchers.Main) { onResult(null) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "检查更新失败: ${e.message}")
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    /**
     * These are set only while a download waits for the notification permission answer.
     */
    private var pendingPermissionInfo: UpdateInfo? = null
    private var pendingPermissionDialog: Dialog? = null
    private var pendingPermissionActivity: Activity? = null

    fun retryDownloadAfterPermissionGranted() {}

    fun handleNotificationPermissionResult(grantResults: IntArray) {
        // The method returns early when nothing is pending. The fields are cleared before the
        // download starts, so a second or stray callback does nothing.
        val info = pendingPermissionInfo ?: return
        val activity = pendingPermissionActivity ?: return
        val dialog = pendingPermissionDialog
        pendingPermissionInfo = null
        pendingPermissionDialog = null
        pendingPermissionActivity = null

        // An empty array, as from an interrupted request, counts as denied. The download goes
        // ahead whether permission was granted or not; the result is only logged.
        val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "通知权限: ${if (isGranted) "已授予" else "已拒绝"}")
        doDownload(activity, dialog, info)
    }

    fun showUpdateDialog(activityContext: Context, info: UpdateInfo) {
        try {
            val dialog = Dialog(activityContext)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_update, null)
            dialog.setContentView(view)

            // A forced update cannot be closed by the back key or by touching outside the dialog.
            dialog.setCanceledOnTouchOutside(!info.forceUpdate)
            dialog.setCancelable(!info.forceUpdate)

            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.5f)
                setGravity(Gravity.CENTER)
                attributes?.let { attrs ->
                    val widthDp = 340
                    // Converts 340 dp to pixels; for example, density 2.75 gives 935 px.
                    attrs.width = (widthDp * activityContext.resources.displayMetrics.density).toInt()
                    attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    attributes = attrs
                }
            }

            dialog.show()

            view.findViewById<TextView>(R.id.updateVersion)?.let {
                it.text = "v${info.versionName}"
            }
            view.findViewById<TextView>(R.id.updateChangelog)?.let {
                it.text = info.changelog
            }

            // In forced mode this button only shows a toast, and the dialog stays open.
            if (info.forceUpdate) {
                view.findViewById<TextView>(R.id.updateLater)?.let {
                    it.text = "退出应用"
                    it.setOnClickListener {
                        Toast.makeText(activityContext, "请更新后使用", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                view.findViewById<TextView>(R.id.updateLater)?.setOnClickListener {
                    // Storing this code makes checkUpdate filter out only this version, so a
                    // later, higher version is still offered.
                    skipPrefs.edit().putInt("skip_version", info.versionCode).apply()
                    Log.d(TAG, "跳过版本 v${info.versionName} (code=${info.versionCode})")
                    dialog.dismiss()
                }
            }

            view.findViewById<TextView>(R.id.updateDownload)?.setOnClickListener {
                // Below API 33, or when the context is not an Activity, no runtime request is made
                // and the download starts directly.
                if (activityContext is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val notifGranted = ContextCompat.checkSelfPermission(
                        activityContext, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!notifGranted) {
                        // This overwrites any earlier pending request with the current one.
                        pendingPermissionDialog = dialog
                        pendingPermissionInfo = info
                        pendingPermissionActivity = activityContext
                        ActivityCompat.requestPermissions(
                            activityContext,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_REQUEST_CODE
                        )
                        return@setOnClickListener
                    }
                }
                doDownload(activityContext, dialog, info)
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示更新对话框失败: ${e.message}")
        }
    }

    private fun doDownload(context: Context, dialog: Dialog?, info: UpdateInfo) {
        // Starting the service and opening the activity are tried separately. A failure in either
        // is only logged and does not stop the other.
        dialog?.dismiss()
        // 启动保活 Service
        startBackgroundUpdate(context, info)
        // 打开独立全屏 Activity 处理下载和安装
        try {
            val intent = UpdateApplyActivity.createIntent(context, info.apkUrl, info.versionName)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "打开更新界面失败: ${e.message}")
        }
    }

    private fun startBackgroundUpdate(context: Context, info: UpdateInfo) {
        try {
            val intent = Intent(context, UpdateService::class.java).apply {
                action = UpdateService.ACTION_START
                putExtra(UpdateService.EXTRA_VERSION, info.versionName)
            }
            context.startForegroundService(intent)
            Log.i(TAG, "UpdateService 保活已启动")
        } catch (e: Exception) {
            Log.e(TAG, "启动 UpdateService 失败: ${e.message}")
        }
    }
}
