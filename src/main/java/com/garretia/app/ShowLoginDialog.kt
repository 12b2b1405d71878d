package com.garretia.app

import android.app.Dialog
import android.util.Log
import android.view.LayoutInflater
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录/注册对话框：登录页（密码或邮箱验证码）与邮箱注册页。
 */
internal fun MainActivity.showLoginDialog(): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null)
    dialog.setContentView(view)

    // 登录/注册 tabs and 密码/验证码 modes
    val tabLogin = view.findViewById<TextView>(R.id.tabLogin)
    val tabRegister = view.findViewById<TextView>(R.id.tabRegister)
    val tabListener = MainActivityClickListener(Ref.BooleanRef().apply { element = true }, tabLogin, tabRegister,
        view.findViewById(R.id.loginPanel), view.findViewById(R.id.registerPanel))
    tabLogin.setOnClickListener(tabListener)
    tabRegister.setOnClickListener(tabListener)
    val viaPassword = view.findViewById<TextView>(R.id.loginViaPassword)
    val viaCode = view.findViewById<TextView>(R.id.loginViaCode)
    val modeListener = MainActivityClickListener(Ref.BooleanRef().apply { element = true }, viaPassword, viaCode,
        view.findViewById(R.id.loginPasswordPanel), view.findViewById(R.id.loginCodePanel))
    viaPassword.setOnClickListener(modeListener)
    viaCode.setOnClickListener(modeListener)

    // 密码登录
    val pwdBtn = view.findViewById<Button>(R.id.loginPwdSubmitBtn)
    pwdBtn.setOnClickListener {
        val username = view.findViewById<EditText>(R.id.loginUserInput).text.toString().trim()
        val password = view.findViewById<EditText>(R.id.loginPwdInput).text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        pwdBtn.isEnabled = false
        pwdBtn.text = "登录中..."
        lifecycleScope.launch(Dispatchers.IO) { submitPasswordLogin(username, password, dialog, pwdBtn) }
    }

    // 验证码登录
    val loginEmail = view.findViewById<EditText>(R.id.loginEmailInput)
    val loginCodeTimer = Ref.IntRef()
    view.findViewById<TextView>(R.id.loginSendCodeBtn).let { btn ->
        btn.setOnClickListener { sendEmailCode("login", loginEmail, view.findViewById(R.id.loginCodeStatus), btn, loginCodeTimer) }
    }
    val codeBtn = view.findViewById<Button>(R.id.loginCodeSubmitBtn)
    codeBtn.setOnClickListener {
        val email = loginEmail.text.toString().trim()
        val code = view.findViewById<EditText>(R.id.loginCodeInput).text.toString().trim()
        if (email.isEmpty() || code.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和验证码", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        codeBtn.isEnabled = false
        codeBtn.text = "登录中..."
        lifecycleScope.launch(Dispatchers.IO) { sendLoginWithCode(email, code, dialog, codeBtn) }
    }

    // 邮箱注册
    val regEmail = view.findViewById<EditText>(R.id.regEmailInput)
    val regStatus = view.findViewById<TextView>(R.id.regEmailStatus)
    regEmail.setOnFocusChangeListener { _, hasFocus ->
        val email = regEmail.text.toString().trim()
        if (!hasFocus && email.isNotEmpty()) checkEmailAvailable(email, regStatus)
    }
    val regCodeTimer = Ref.IntRef()
    view.findViewById<TextView>(R.id.regSendCodeBtn).let { btn ->
        btn.setOnClickListener { sendEmailCode("register", regEmail, regStatus, btn, regCodeTimer) }
    }
    val regBtn = view.findViewById<Button>(R.id.regSubmitBtn)
    regBtn.setOnClickListener {
        val email = regEmail.text.toString().trim()
        val code = view.findViewById<EditText>(R.id.regCodeInput).text.toString().trim()
        if (email.isEmpty() || code.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和验证码", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        regBtn.isEnabled = false
        regBtn.text = "注册中..."
        lifecycleScope.launch(Dispatchers.IO) { sendRegisterEmail(email, code, dialog, regBtn) }
    }

    dialog.show()
    return dialog
}

/** Posts a form to the account server and reads its JSON reply (the error stream on an HTTP error). */
private fun postAccountForm(body: String): JsonObject {
    val conn = java.net.URL("https://app-server.example/api.php").openConnection() as java.net.HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.outputStream.write(body.toByteArray())
    val resp = try { conn.inputStream.bufferedReader().readText() } catch (e: Exception) { (conn.errorStream ?: throw e).bufferedReader().readText() }
    conn.disconnect()
    return com.google.gson.JsonParser.parseString(resp).asJsonObject
}

/** type is "login" or "register", so the server can refuse an unknown or an already registered email. */
private fun MainActivity.sendEmailCode(type: String, emailInput: EditText, statusView: TextView, btn: TextView, codeTimer: Ref.IntRef) {
    val email = emailInput.text.toString().trim()
    if (email.isEmpty()) {
        Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
        return
    }
    btn.isEnabled = false
    btn.text = "发送中..."
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val json = postAccountForm("action=send_code&type=$type&email=${java.net.URLEncoder.encode(email, "UTF-8")}")
            withContext(Dispatchers.Main) { showVerifyCodeResult(json, statusView, btn, codeTimer) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showVerifyCodeError(statusView, e, btn) }
        }
    }
}

private fun MainActivity.checkEmailAvailable(email: String, statusView: TextView) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val json = postAccountForm("action=check_email&email=${java.net.URLEncoder.encode(email, "UTF-8")}")
            val available = json.get("available")?.asBoolean ?: return@launch
            withContext(Dispatchers.Main) { showFieldAvailability(statusView, available) }
        } catch (e: Exception) {
            Log.w(TAG, "检查邮箱失败: ${e.message}")
        }
    }
}
