/*
 * Sends a username and password as a form POST and reads the JSON reply. On success it stores the
 * returned account data and finishes the login through performLogin. On any failure it shows a
 * toast and re-enables the login button. The network work runs on the caller's dispatcher; only
 * the UI steps switch to Main.
 */
package com.garretia.app

import android.app.Dialog
import android.widget.Button
import android.widget.Toast
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 密码登录请求逻辑。
suspend fun MainActivity.submitPasswordLogin(
    username: String,
    password: String,
    dialog: Dialog,
    button: Button,
) {
    try {
        val url = URL("https://service.example/api.php")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // Both values are URL-encoded, so characters such as & or = in a password cannot split the
        // form fields.
        val params = "action=login_password&username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        connection.outputStream.write(params.toByteArray())

        // An HTTP error status makes inputStream throw, so the error body is read instead and the
        // server's message can still be shown; with no error body the exception goes to the outer
        // catch.
        val responseText = try {
            connection.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            (connection.errorStream ?: throw e).bufferedReader().readText()
        }

        connection.disconnect()

        val jsonResponse = JsonParser().parse(responseText).asJsonObject
        withContext(Dispatchers.Main) {
            // A missing or false success field takes the failure branch.
            if (jsonResponse.get("success")?.asBoolean == true) {
                // Missing fields fall back to defaults, so a reply without user_id is saved as
                // user 0 with an empty token.
                val userId = jsonResponse.get("user_id")?.asLong ?: 0L
                val accessToken = jsonResponse.get("token")?.asString ?: ""
                val returnedUsername = jsonResponse.get("username")?.asString ?: ""

                userManager.saveUserInfoDirectly(userId, returnedUsername, "", accessToken)

                Toast.makeText(this@submitPasswordLogin, "登录成功", Toast.LENGTH_SHORT).show()
                performLogin(dialog)
            } else {
                val message = jsonResponse.get("message")?.asString
                Toast.makeText(this@submitPasswordLogin, message ?: "登录失败", Toast.LENGTH_SHORT).show()
                button.isEnabled = true
                button.text = "登录"
            }
        }
    } catch (e: Exception) {
        // This also catches a body that is not a JSON object, which makes the parse step throw.
        withContext(Dispatchers.Main) {
            Toast.makeText(this@submitPasswordLogin, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            button.isEnabled = true
            button.text = "登录"
        }
    }
}
