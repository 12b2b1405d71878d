/*
 * Keeps user accounts in the "users" table: it registers them, looks them up for login or display,
 * and changes their usernames and passwords. Every method works on the one database handle opened
 * when the object is built. Passwords pass through hashPassword both when stored and when checked,
 * so a plain-text password never reaches the table. Each lookup reads only the first matching row
 * into an id or a User and then closes its cursor, and each update reports success by whether any
 * row changed.
 */
package com.garretia.app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garretia.app.utils.UsernameGenerator
import java.security.MessageDigest

class UserDao(context: Context) {
    
    private val dbHelper = DatabaseHelper(context)
    /**
     * Obtained once in the constructor and shared by every method; no method reopens it.
     */
    private val db: SQLiteDatabase = dbHelper.writableDatabase
    
    /**
     * 用户注册
     */
    fun register(username: String, password: String, phone: String): Long {
        // 如果用户名为空，使用可爱的随机名称
        val finalUsername = if (username.isBlank()) {
            // A blank name (empty or whitespace-only, such as "  ") gets a generated name, while
            // any other value is stored exactly as given, surrounding spaces included.
            UsernameGenerator.generateCuteUsername()
        } else {
            username
        }
        
        val values = ContentValues().apply {
            put("username", finalUsername)
            // Stored as the hex digest, so every later password check must hash its input the same
            // way to match.
            put("password", hashPassword(password))
            put("phone", phone)
        }
        // Gives the new row id, or -1 if the insert fails, for example on a constraint violation.
        return db.insert("users", null, values)
    }
    
    /**
     * 使用用户名登录
     */
    fun loginByUsername(username: String, password: String): Long? {
        // Username and hashed password are checked in one query, so an unknown user and a wrong
        // password both give null and cannot be told apart.
        val cursor = db.query(
            "users",
            arrayOf("id"),
            "username = ? AND password = ?",
            arrayOf(username, hashPassword(password)),
            null, null, null
        )
        
        // If several rows match, only the first is used, and with no ORDER BY its choice is not
        // fixed.
        val userId = if (cursor.moveToFirst()) {
            cursor.getLong(0)
        } else {
            null
        }
        
        cursor.close()
        return userId
    }
    
    /**
     * 使用手机号登录
     */
    fun loginByPhone(phone: String): Long? {
        // Matches on the phone column alone and gives the id of the first matching row.
        val cursor = db.query(
            "users",
            arrayOf("id"),
            "phone = ?",
            arrayOf(phone),
            null, null, null
        )
        
        val userId = if (cursor.moveToFirst()) {
            cursor.getLong(0)
        } else {
            null
        }
        
        cursor.close()
        return userId
    }
    
    /**
     * 更新已存在用户的默认用户名为可爱的随机名称
     * 将数据库中旧的默认用户名（如"用户138..."、空用户名等）更新为随机名称
     * @return 更新的用户数量
     */
    fun updateDefaultUsernames(): Int {
        // Counts rows for which an update was issued; the result of db.update is not checked.
        var updatedCount = 0
        
        // 查询用户名为空或为旧默认格式的用户
        val cursor = db.query(
            "users",
            arrayOf("id", "username"),
            "username IS NULL OR username = '' OR username LIKE '用户%'",
            null, null, null, null
        )
        
        // Each selected row gets its own generated name, so two rows with the same old name end up
        // with independent new names.
        while (cursor.moveToNext()) {
            val userId = cursor.getLong(0)
            val currentUsername = cursor.getString(1)
            
            // 检查是否需要更新（空用户名或旧的默认格式）
            if (currentUsername.isNullOrBlank() || currentUsername.startsWith("用户")) {
                // 生成新的随机用户名
                val newUsername = UsernameGenerator.generateCuteUsername()
                
                // 更新用户名
                val values = ContentValues().apply {
                    put("username", newUsername)
                }
                db.update(
                    "users",
                    values,
                    "id = ?",
                    arrayOf(userId.toString())
                )
                
                updatedCount++
            }
        }
        
        cursor.close()
        return updatedCount
    }
    
    /**
     * 重置密码
     * 通过手机号定位用户，更新密码
     */
    fun resetPassword(phone: String, newPassword: String): Boolean {
        val values = ContentValues().apply {
            put("password", hashPassword(newPassword))
        }
        
        // Every row with this phone gets the new hash; the result is false only when no row has
        // that phone.
        val rowsAffected = db.update(
            "users",
            values,
            "phone = ?",
            arrayOf(phone)
        )
        
        return rowsAffected > 0
    }
    
    /**
     * 根据用户ID获取用户信息
     */
    fun getUserById(userId: Long): User? {
        // A null projection returns all columns, which the lookup below reads by name.
        val cursor = db.query(
            "users",
            null,
            "id = ?",
            arrayOf(userId.toString()),
            null, null, null
        )
        
        val user = if (cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks any of
            // these four columns.
            User(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                credits = cursor.getInt(cursor.getColumnIndexOrThrow("credits"))
            )
        } else {
            null
        }
        
        cursor.close()
        return user
    }
    
    /**
     * 根据手机号获取用户信息
     */
    fun getUserByPhone(phone: String): User? {
        val cursor = db.query(
            "users",
            null,
            "phone = ?",
            arrayOf(phone),
            null, null, null
        )
        
        // Built the same way as getUserById, but keyed by phone, and takes the first row when
        // several share a number.
        val user = if (cursor.moveToFirst()) {
            User(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                credits = cursor.getInt(cursor.getColumnIndexOrThrow("credits"))
            )
        } else {
            null
        }
        
        cursor.close()
        return user
    }
    
    /**
     * 更新用户名
     */
    fun updateUsername(userId: Long, newUsername: String): Boolean {
        val values = ContentValues().apply {
            put("username", newUsername)
        }
        
        val rowsAffected = db.update(
            "users",
            values,
            "id = ?",
            arrayOf(userId.toString())
        )
        
        // False only when no row has this id.
        return rowsAffected > 0
    }
    
    /**
     * 验证密码
     */
    fun verifyPassword(userId: Long, password: String): Boolean {
        val cursor = db.query(
            "users",
            arrayOf("password"),
            "id = ?",
            arrayOf(userId.toString()),
            null, null, null
        )
        
        // An unknown id gives false, just as a wrong password does.
        val isValid = if (cursor.moveToFirst()) {
            val storedPassword = cursor.getString(0)
            storedPassword == hashPassword(password)
        } else {
            false
        }
        
        cursor.close()
        return isValid
    }
    
    /**
     * 修改密码
     */
    fun changePassword(userId: Long, newPassword: String): Boolean {
        val values = ContentValues().apply {
            put("password", hashPassword(newPassword))
        }
        
        val rowsAffected = db.update(
            "users",
            values,
            "id = ?",
            arrayOf(userId.toString())
        )
        
        return rowsAffected > 0
    }
    
    /**
     * 使用用户名或手机号登录
     */
    fun loginByUsernameOrPhone(usernameOrPhone: String, password: String): User? {
        // The same input is bound to both username and phone, so it can match either column; if it
        // matches one user's username and another's phone, only the first row is returned.
        val cursor = db.query(
            "users",
            null,
            "(username = ? OR phone = ?) AND password = ?",
            arrayOf(usernameOrPhone, usernameOrPhone, hashPassword(password)),
            null, null, null
        )
        
        val user = if (cursor.moveToFirst()) {
            User(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                credits = cursor.getInt(cursor.getColumnIndexOrThrow("credits"))
            )
        } else {
            null
        }
        
        cursor.close()
        return user
    }
    
    /**
     * 密码哈希（SHA-256）
     */
    private fun hashPassword(password: String): String {
        // Kotlin's toByteArray uses UTF-8 by default, so the same text always hashes to the same
        // digest.
        val bytes = password.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters; a
        // signed byte -1 is written as "ff" and 10 as "0a".
        return digest.fold("") { str, it -> str + "%02x".format(it) }
    }
    
    /**
     * 用户数据类
     */
    data class User(
        val id: Long,
        val username: String,
        val phone: String,
        val credits: Int
    )
}
