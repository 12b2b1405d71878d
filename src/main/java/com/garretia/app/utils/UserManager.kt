/*
 * Holds the signed-in user's id, name, phone, token and email in memory for the whole process,
 * mirrored in a private SharedPreferences file. The values are loaded once when the single
 * instance is built. Every save updates the fields first and then writes the file asynchronously.
 * The phone field holds whatever identifier the caller passes; saveLoginInfo passes the hardware
 * ID there. Logging out wipes both the fields and the file.
 */
package com.garretia.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 本地用户数据管理器
 * 注意：现在采用硬件ID登录，不再使用手机号
 */
class UserManager private constructor(context: Context) {
    
    companion object {
        private const val PREFS_NAME = "user_prefs"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_TOKEN = "user_token"
        private const val TAG = "UserManager"
        
        @Volatile
        private var instance: UserManager? = null
        
        /**
         * Double-checked locking gives one instance per process. Only the first caller's context
         * is used, and it isn't kept after the preferences are opened.
         */
        fun getInstance(context: Context): UserManager {
            return instance ?: synchronized(this) {
                instance ?: UserManager(context).also { instance = it }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // 用户数据
    var currentUserId: Long? = null
        private set
    var currentUsername: String? = null
        private set
    var currentPhone: String? = null  // 现在存储硬件ID
        private set
    var currentToken: String? = null
        private set
    var currentEmail: String? = null  // 邮箱
        private set
    
    init {
        loadUserFromPrefs()
    }
    
    /**
     * 保存用户信息到本地
     * @param userId 用户ID
     * @param username 用户名
     * @param phone 手机号/硬件ID
     * @param token 认证令牌
     * @param email 邮箱（可选）
     */
    private fun saveUserInfo(userId: Long, username: String, phone: String, token: String, email: String = "") {
        currentUserId = userId
        currentUsername = username
        currentPhone = phone
        currentToken = token
        currentEmail = email
        
        // apply() writes in the background. The fields above are already set, so reads in this
        // process see the new values immediately.
        prefs.edit().apply {
            putLong(KEY_USER_ID, userId)
            putString(KEY_USERNAME, username)
            putString(KEY_PHONE, phone)
            putString(KEY_TOKEN, token)
            putString(KEY_EMAIL, email)
            apply()
        }
        
        Log.d(TAG, "用户信息已保存到本地: user_id=$userId, username=$username")
    }
    
    /**
     * 从本地加载用户信息
     */
    private fun loadUserFromPrefs() {
        // -1 marks "no id saved" and becomes null, so a stored id of -1 also loads as logged out.
        val savedUserId = prefs.getLong(KEY_USER_ID, -1)
        currentUserId = if (savedUserId != -1L) savedUserId else null
        currentUsername = prefs.getString(KEY_USERNAME, null)
        currentPhone = prefs.getString(KEY_PHONE, null)
        currentToken = prefs.getString(KEY_TOKEN, null)
        currentEmail = prefs.getString(KEY_EMAIL, null)
        
        Log.d(TAG, "从本地加载用户信息: user_id=$currentUserId, username=$currentUsername")
    }
    
    /**
     * 清除用户信息（登出）
     */
    fun clearUserInfo() {
        currentUserId = null
        currentUsername = null
        currentPhone = null
        currentToken = null
        currentEmail = null
        
        // clear() removes every key in this preferences file, not only the five keys listed here.
        prefs.edit().clear().apply()
        Log.d(TAG, "用户信息已清除")
    }
    
    /**
     * 判断用户是否已登录
     */
    fun isLoggedIn(): Boolean {
        // Both token and id must be present. The username and phone are not checked.
        return currentToken != null && currentUserId != null
    }
    
    /**
     * 直接更新用户信息
     */
    fun saveUserInfoDirectly(userId: Long, username: String, phone: String, token: String) {
        // email falls back to "", so saving this way overwrites any stored email with an empty
        // string.
        saveUserInfo(userId, username, phone, token)
    }
    
    /**
     * 保存登录信息
     */
    fun saveLoginInfo(token: String, userId: String, username: String, hardwareId: String) {
        try {
            // A non-numeric id such as "abc" throws NumberFormatException. It is caught and
            // logged, and nothing is saved or changed.
            val userIdLong = userId.toLong()
            saveUserInfo(
                userId = userIdLong,
                username = username,
                phone = hardwareId,
                token = token
            )
        } catch (e: Exception) {
            Log.e(TAG, "保存登录信息异常: ${e.message}")
        }
    }
    
    /**
     * 自动给用户生成默认用户名
     * @return 生成的用户名
     */
    fun ensureUsername(): String {
        var name = currentUsername
        // An existing name is kept unless it is null, blank or the anonymous placeholder.
        if (name != null && name.isNotBlank() && name != "匿名") {
            return name
        }
        // 生成默认用户名
        val prefixes = listOf("浪漫", "清风", "明月", "星辰", "阳光", "微光", "朝露", "晚风", "白云", "青山", "绿水", "红叶", "繁华", "静好", "安然", "淡然", "初见", "遇见", "知味", "清欢", "余温", "暖阳", "微风", "星空", "晨曦", "暮色", "春华", "秋实", "听风", "逐梦")
        // The suffix is always three digits, so a name looks like "清风427". Only the username key
        // is written; the other fields are left as they are.
        val suffix = (100..999).random()
        name = prefixes.random() + suffix
        prefs.edit().putString(KEY_USERNAME, name).apply()
        currentUsername = name
        Log.d(TAG, "自动生成用户名: $name")
        return name
    }
}
