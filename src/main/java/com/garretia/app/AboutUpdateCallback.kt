/*
 * Updates the About screen after an update check, as a function object that takes the found update
 * info, or null when there is none. It first resets the check button, then either shows the new
 * version with its changelog and turns the button into a download action, or reports the app as up
 * to date.
 */
package com.garretia.app

import android.view.View
import android.widget.TextView
import com.garretia.app.utils.UpdateManager

// 关于页面的更新检测回调。
class AboutUpdateCallback(
    private val checkBtn: TextView,
    private val statusText: TextView,
    private val changelogView: TextView,
    private val activity: MainActivity,
) : (UpdateManager.UpdateInfo?) -> Unit {
    override operator fun invoke(updateInfo: UpdateManager.UpdateInfo?) {
        // Resetting here means both branches start from an enabled check button; the found branch
        // then changes the label again.
        checkBtn.text = "检测更新"
        checkBtn.isEnabled = true

        if (updateInfo != null) {
            statusText.visibility = View.VISIBLE
            statusText.text = "发现新版本 v${updateInfo.versionName}"
            statusText.setTextColor(0xFF333333.toInt())
            changelogView.visibility = View.VISIBLE
            changelogView.text = "更新内容：\n${updateInfo.changelog}"

            checkBtn.text = "下载更新"
            // This replaces the button's earlier click listener, so later taps open the update
            // dialog instead of starting another check.
            checkBtn.setOnClickListener {
                UpdateManager.getInstance(activity).showUpdateDialog(activity, updateInfo)
            }
        } else {
            statusText.visibility = View.VISIBLE
            statusText.text = "已是最新版本"
            statusText.setTextColor(0xFF666666.toInt())
            // Hides any changelog still shown from an earlier result.
            changelogView.visibility = View.GONE
        }
    }
}
