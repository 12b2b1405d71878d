/*
 * Acts on a parsed registration reply: a true success field stores the account and logs in through
 * performLogin, and anything else shows the server's message or a default text and re-enables the
 * button.
 */
package com.garretia.app

import android.app.Dialog
import android.widget.Button
import android.widget.Toast
import com.google.gson.JsonObject

// 处理注册接口返回：成功时保存用户信息并登录，失败时恢复按钮。
fun MainActivity.handleRegisterResult(
    jsonResponse: JsonObject,
    email: String,
    dialog: Dialog,
    button: Button,
) {
    if (jsonResponse.get("success")?.asBoolean == true) {
        val userId = jsonResponse.get("user_id")?.asLong ?: 0L
        val accessToken = jsonResponse.get("token")?.asString ?: ""
        // With no username in the reply, the email that was entered is saved as the username.
        val username = jsonResponse.get("username")?.asString ?: email
        jsonResponse.get("email")?.asString

        userManager.saveUserInfoDirectly(userId, username, "", accessToken)

        Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
        performLogin(dialog)
    } else {
        val message = jsonResponse.get("message")?.asString
        Toast.makeText(this, message ?: "注册失败", Toast.LENGTH_SHORT).show()
        button.isEnabled = true
        button.text = "注册"
    }
}
