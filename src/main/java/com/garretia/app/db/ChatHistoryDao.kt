/*
 * Stores and reads chat sessions and their messages in the local SQLite database defined by
 * DatabaseHelper. One writable connection is opened when the object is built and is shared by
 * every method. Sessions group chat_history rows by session_id. saveChat writes one exchange as
 * two rows, renames a session that still has the default title, then bumps its updated time so
 * getSessions lists it first. Reads walk a cursor into ChatSession or ChatMessage lists and close
 * it before returning.
 */
package com.garretia.app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.garretia.app.model.ChatSession

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatHistoryDao(context: Context) {
    private val dbHelper = DatabaseHelper(context)
    /**
     * Opening the connection here means building the DAO may run DatabaseHelper's onCreate or
     * onUpgrade.
     */
    private val db: SQLiteDatabase = dbHelper.writableDatabase

    // ================ 会话管理 ================

    fun createSession(userId: Long, title: String = "新对话"): Long {
        val values = ContentValues().apply {
            put(DatabaseHelper.COLUMN_SESSION_USER_ID, userId)
            put(DatabaseHelper.COLUMN_SESSION_TITLE, title)
        }
        // The returned row id is the session id every other method takes, or -1 if
        // SQLiteDatabase.insert failed. created_at and updated_at come from the table defaults.
        return db.insert(DatabaseHelper.TABLE_SESSIONS, null, values)
    }

    fun getSessions(userId: Long): List<ChatSession> {
        // The correlated subquery counts chat_history rows per session. saveChat writes two rows
        // per exchange, so one exchange gives msg_count 2. Sorting updated_at as text gives time
        // order, because both writers use yyyy-MM-dd HH:mm:ss.
        val cursor = db.rawQuery("""
            SELECT s.*, 
                   (SELECT COUNT(*) FROM ${DatabaseHelper.TABLE_CHAT_HISTORY} 
                    WHERE ${DatabaseHelper.COLUMN_CHAT_SESSION_ID} = s.${DatabaseHelper.COLUMN_SESSION_ID}) AS msg_count
            FROM ${DatabaseHelper.TABLE_SESSIONS} s
            WHERE s.${DatabaseHelper.COLUMN_SESSION_USER_ID} = ?
            ORDER BY s.${DatabaseHelper.COLUMN_SESSION_UPDATED_AT} DESC
        """, arrayOf(userId.toString()))

        val sessions = mutableListOf<ChatSession>()
        while (cursor.moveToNext()) {
            sessions.add(
                ChatSession(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_ID)),
                    userId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_USER_ID)),
                    title = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_TITLE)),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_CREATED_AT)),
                    updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_UPDATED_AT)),
                    messageCount = cursor.getInt(cursor.getColumnIndexOrThrow("msg_count"))
                )
            )
        }
        cursor.close()
        return sessions
    }

    fun deleteSession(sessionId: Long) {
        // The session's messages are removed before the session row itself, so no chat_history row
        // is left pointing at the deleted id.
        db.delete(DatabaseHelper.TABLE_CHAT_HISTORY, "${DatabaseHelper.COLUMN_CHAT_SESSION_ID} = ?", arrayOf(sessionId.toString()))
        db.delete(DatabaseHelper.TABLE_SESSIONS, "${DatabaseHelper.COLUMN_SESSION_ID} = ?", arrayOf(sessionId.toString()))
    }

    fun clearAllSessions(userId: Long) {
        // This matches by user rather than by session, so it also removes that user's rows whose
        // session_id is 0.
        db.delete(DatabaseHelper.TABLE_CHAT_HISTORY, "${DatabaseHelper.COLUMN_CHAT_USER_ID} = ?", arrayOf(userId.toString()))
        db.delete(DatabaseHelper.TABLE_SESSIONS, "${DatabaseHelper.COLUMN_SESSION_USER_ID} = ?", arrayOf(userId.toString()))
    }

    fun updateSessionTitle(sessionId: Long, title: String) {
        val values = ContentValues().apply {
            put(DatabaseHelper.COLUMN_SESSION_TITLE, title)
            // A rename counts as activity, so it moves the session up in getSessions.
            put(DatabaseHelper.COLUMN_SESSION_UPDATED_AT, getCurrentTimestamp())
        }
        db.update(DatabaseHelper.TABLE_SESSIONS, values, "${DatabaseHelper.COLUMN_SESSION_ID} = ?", arrayOf(sessionId.toString()))
    }

    fun touchSession(sessionId: Long) {
        val values = ContentValues().apply {
            // Only updated_at changes, and that column alone decides the order in getSessions.
            put(DatabaseHelper.COLUMN_SESSION_UPDATED_AT, getCurrentTimestamp())
        }
        db.update(DatabaseHelper.TABLE_SESSIONS, values, "${DatabaseHelper.COLUMN_SESSION_ID} = ?", arrayOf(sessionId.toString()))
    }

    // ================ 消息存储 ================

    fun saveChat(userId: Long, sessionId: Long, message: String, response: String): Long {
        // The exchange is split into two rows. This row holds the user's text with an empty
        // response, and the next holds the reply with an empty message.
        val userValues = ContentValues().apply {
            put(DatabaseHelper.COLUMN_CHAT_USER_ID, userId)
            put(DatabaseHelper.COLUMN_CHAT_SESSION_ID, sessionId)
            put(DatabaseHelper.COLUMN_MESSAGE, message)
            put(DatabaseHelper.COLUMN_RESPONSE, "")
        }
        db.insert(DatabaseHelper.TABLE_CHAT_HISTORY, null, userValues)

        val aiValues = ContentValues().apply {
            put(DatabaseHelper.COLUMN_CHAT_USER_ID, userId)
            put(DatabaseHelper.COLUMN_CHAT_SESSION_ID, sessionId)
            put(DatabaseHelper.COLUMN_MESSAGE, "")
            put(DatabaseHelper.COLUMN_RESPONSE, response)
        }
        // Only the reply row's id is returned to the caller.
        val lastId = db.insert(DatabaseHelper.TABLE_CHAT_HISTORY, null, aiValues)

        // The title check uses the user's message. touchSession then sets updated_at again,
        // whether or not the title changed.
        updateSessionTitleIfDefault(sessionId, message)
        touchSession(sessionId)

        return lastId
    }

    fun getSessionMessages(sessionId: Long): List<ChatMessage> {
        // Returns every column of the session's rows, oldest first.
        val cursor = db.query(
            DatabaseHelper.TABLE_CHAT_HISTORY,
            null,
            "${DatabaseHelper.COLUMN_CHAT_SESSION_ID} = ?",
            arrayOf(sessionId.toString()),
            null, null,
            "${DatabaseHelper.COLUMN_TIMESTAMP} ASC"
        )

        val messages = mutableListOf<ChatMessage>()
        while (cursor.moveToNext()) {
            messages.add(
                ChatMessage(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_ID)),
                    userId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_USER_ID)),
                    sessionId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_SESSION_ID)),
                    message = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MESSAGE)),
                    response = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_RESPONSE)),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_TIMESTAMP))
                )
            )
        }
        cursor.close()
        return messages
    }

    /**
     * Holds one chat_history row. Per saveChat, message is empty on reply rows and response is
     * empty on user rows. The sessionId default of 0 matches the column default.
     */
    data class ChatMessage(
        val id: Long,
        val userId: Long,
        val sessionId: Long = 0,
        val message: String,
        val response: String,
        val timestamp: String
    )

    fun getChatHistory(userId: Long, limit: Int = 50): List<ChatMessage> {
        /**
         * Takes the newest limit rows for the user across all sessions, using id to break ties on
         * equal timestamps. For example, ids 1 to 60 with limit 50 return ids 60 down to 11.
         */
        val cursor = db.query(
            DatabaseHelper.TABLE_CHAT_HISTORY,
            null,
            "${DatabaseHelper.COLUMN_CHAT_USER_ID} = ?",
            arrayOf(userId.toString()),
            null, null,
            "${DatabaseHelper.COLUMN_TIMESTAMP} DESC, ${DatabaseHelper.COLUMN_CHAT_ID} DESC",
            limit.toString()
        )

        val messages = mutableListOf<ChatMessage>()
        while (cursor.moveToNext()) {
            messages.add(
                ChatMessage(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_ID)),
                    userId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_USER_ID)),
                    sessionId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CHAT_SESSION_ID)),
                    message = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MESSAGE)),
                    response = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_RESPONSE)),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_TIMESTAMP))
                )
            )
        }
        cursor.close()
        /**
         * The list is reversed so callers get oldest first, which is ids 11 up to 60 in that
         * example.
         */
        return messages.reversed()
    }

    fun clearChatHistory(userId: Long) {
        // Session rows are kept, so the user's sessions remain and show msg_count 0.
        db.delete(DatabaseHelper.TABLE_CHAT_HISTORY, "${DatabaseHelper.COLUMN_CHAT_USER_ID} = ?", arrayOf(userId.toString()))
    }

    // ================ 工具方法 ================

    private fun getCurrentTimestamp(): String {
        // Uses the same yyyy-MM-dd HH:mm:ss text shape as SQLite's CURRENT_TIMESTAMP, read from
        // the device clock in its local time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    private fun updateSessionTitleIfDefault(sessionId: Long, userMessage: String) {
        val cursor = db.rawQuery(
            "SELECT ${DatabaseHelper.COLUMN_SESSION_TITLE} FROM ${DatabaseHelper.TABLE_SESSIONS} WHERE ${DatabaseHelper.COLUMN_SESSION_ID} = ?",
            arrayOf(sessionId.toString())
        )
        // If no session has this id, nothing is renamed.
        if (cursor.moveToFirst()) {
            val title = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SESSION_TITLE))
            // Only the default title is replaced, so a title set through updateSessionTitle
            // survives later messages.
            if (title == "新对话") {
                // A 20-character message becomes its first 15 characters plus …, while a message
                // of 15 characters or fewer is kept whole.
                val newTitle = if (userMessage.length > 15) userMessage.take(15) + "…" else userMessage
                updateSessionTitle(sessionId, newTitle)
            }
        }
        cursor.close()
    }
}
