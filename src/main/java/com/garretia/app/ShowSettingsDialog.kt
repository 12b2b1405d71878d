package com.garretia.app

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import com.garretia.app.utils.UpdateManager

/**
 * 设置对话框：当前用户、登录或退出登录、关于。
 */
internal fun MainActivity.showSettingsDialog() {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null)
    dialog.setContentView(view)

    val loginButton = view.findViewById<View>(R.id.loginButton)
    val logoutButton = view.findViewById<View>(R.id.logoutButton)
    // Re-read after login and logout, so the dialog always shows the current user.
    val showUser = {
        val loggedIn = userManager.isLoggedIn()
        val name = if (loggedIn) userManager.currentUsername ?: "用户" else "未登录"
        view.findViewById<TextView>(R.id.settingsUserName).text = name
        view.findViewById<TextView>(R.id.settingsAvatar).text = name.first().toString()
        view.findViewById<TextView>(R.id.settingsUserId).text = if (loggedIn) "ID: ${userManager.currentUserId}" else ""
        loginButton.visibility = if (loggedIn) View.GONE else View.VISIBLE
        logoutButton.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }
    showUser()

    loginButton.setOnClickListener { showLoginDialog().setOnDismissListener { showUser() } }
    logoutButton.setOnClickListener {
        logout()
        showUser()
    }
    view.findViewById<View>(R.id.settingsLink).setOnClickListener { showAboutDialog() }
    view.findViewById<View>(R.id.settingsCloseBtn).setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * 关于对话框：版本号与检测更新。
 */
internal fun MainActivity.showAboutDialog() {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_about, null)
    dialog.setContentView(view)

    view.findViewById<TextView>(R.id.aboutVersionText).text = "版本 v${BuildConfig.VERSION_NAME}"
    val checkBtn = view.findViewById<TextView>(R.id.aboutCheckUpdate)
    checkBtn.setOnClickListener {
        checkBtn.text = "检测中..."
        checkBtn.isEnabled = false
        UpdateManager.getInstance(this).checkUpdate(
            AboutUpdateCallback(checkBtn, view.findViewById(R.id.aboutStatusText), view.findViewById(R.id.aboutChangelog), this)
        )
    }
    view.findViewById<View>(R.id.aboutClose).setOnClickListener { dialog.dismiss() }
    dialog.show()
}
