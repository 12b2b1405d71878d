/*
 * Posts the email and login code to the server as a form and parses the JSON reply. On the main
 * thread it either saves the returned user info and continues with performLogin on the dialog, or
 * shows the failure and re-enables the submit button. One catch handles network and parse errors
 * and also restores the button.
 */
package com.garretia.app

import android.app.Dialog
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendLoginWithCode(email: String, code: String, dialog: Dialog, loginCodeSubmitBtn: Button) {
    try {
        val url = java.net.URL("https://app-server.example/api.php")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Both values are URL-encoded so an & or = inside them cannot split the form fields.
        val body = "action=login_with_code&email=${java.net.URLEncoder.encode(email, "UTF-8")}&code=${java.net.URLEncoder.encode(code, "UTF-8")}"
        conn.outputStream.write(body.toByteArray())
        // On an HTTP error status the server's reply is read from the error stream
        val resp = try { conn.inputStream.bufferedReader().readText() } catch (e: Exception) { (conn.errorStream ?: throw e).bufferedReader().readText() }
        conn.disconnect()
        // A reply that is not a JSON object throws here and is shown by the catch as a network
        // error.
        val json = com.google.gson.JsonParser().parse(resp).asJsonObject
        withContext(Dispatchers.Main) {
            val ok = json.get("success")?.asBoolean ?: false
            if (ok) {
                // Missing fields fall back to 0 or empty strings instead of failing the login.
                val userId = json.get("user_id")?.asLong ?: 0L
                val token = json.get("token")?.asString ?: ""
                val username = json.get("username")?.asString ?: ""
                userManager.saveUserInfoDirectly(userId, username, "", token)
                Toast.makeText(this@sendLoginWithCode, "登录成功", Toast.LENGTH_SHORT).show()
                performLogin(dialog)
            } else {
                Toast.makeText(this@sendLoginWithCode, json.get("message")?.asString ?: "登录失败", Toast.LENGTH_SHORT).show()
                loginCodeSubmitBtn.isEnabled = true
                loginCodeSubmitBtn.text = "登录"
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@sendLoginWithCode, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            loginCodeSubmitBtn.isEnabled = true
            loginCodeSubmitBtn.text = "登录"
        }
    }
}
