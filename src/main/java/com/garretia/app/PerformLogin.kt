package com.garretia.app

import android.app.Dialog
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Called after the user info was saved: closes the login dialog, shows the user and syncs the
 * chat history of the account.
 */
fun MainActivity.performLogin(dialog: Dialog) {
    dialog.dismiss()
    showCurrentUser()
    lifecycleScope.launch {
        val result = chatHistoryManager.getChatHistoryWithSync()
        Log.d(TAG, "登录后同步聊天记录: ${result.getOrNull()?.size ?: 0}条")
        loadSessions()
    }
}

/** Shows the logged-in user (or 未登录) in the drawer, where the drawer holds those views. */
internal fun MainActivity.showCurrentUser() {
    val loggedIn = userManager.isLoggedIn()
    findViewById<TextView?>(R.id.drawerNickname)?.text =
        if (loggedIn) userManager.currentUsername ?: "用户" else "未登录"
    findViewById<TextView?>(R.id.drawerUserId)?.text =
        if (loggedIn) "ID: ${userManager.currentUserId}" else ""
}

/** 退出登录：清除本地用户信息 */
internal fun MainActivity.logout() {
    userManager.clearUserInfo()
    showCurrentUser()
    Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
}
