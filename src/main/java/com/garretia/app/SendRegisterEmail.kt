/*
 * Sends the email and code to the server as a form-encoded registration request, then switches to
 * the main thread to pass the parsed JSON reply, or any exception, to handleRegisterResult or
 * handleRegisterError.
 */
package com.garretia.app

import android.app.Dialog
import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.sendRegisterEmail(email: String, code: String, dialog: Dialog, regSubmitBtn: Button) {
    try {
        val url = java.net.URL("https://app-server.example/api.php")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Encoding each value stops an & or = inside it from breaking the form.
        val body = "action=register_email&email=${java.net.URLEncoder.encode(email, "UTF-8")}&code=${java.net.URLEncoder.encode(code, "UTF-8")}"
        conn.outputStream.write(body.toByteArray())
        // On an HTTP error status the server's reply is read from the error stream
        val resp = try { conn.inputStream.bufferedReader().readText() } catch (e: Exception) { (conn.errorStream ?: throw e).bufferedReader().readText() }
        conn.disconnect()
        // A reply that is not a JSON object throws here, so it reaches handleRegisterError
        // instead.
        val json = com.google.gson.JsonParser().parse(resp).asJsonObject
        withContext(Dispatchers.Main) { handleRegisterResult(json, email, dialog, regSubmitBtn) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { handleRegisterError(e, regSubmitBtn) }
    }
}
