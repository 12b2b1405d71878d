/*
 * Defines the SQLite schema for users, chat sessions and chat history, and opens the database file
 * through SQLiteOpenHelper. Table and column names live in the companion object, so the DAO builds
 * its SQL from the same constants. Fresh installs get all three tables from onCreate. Databases at
 * version 1 are brought to version 2 by onUpgrade, which adds the sessions table and the
 * session_id column.
 */
package com.garretia.app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "garretia.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
         * onUpgrade handles only steps below 2.
         */
        private const val DATABASE_VERSION = 2

        // 用户表
        const val TABLE_USERS = "users"
        const val COLUMN_USER_ID = "id"
        const val COLUMN_USERNAME = "username"
        const val COLUMN_PASSWORD = "password"
        const val COLUMN_PHONE = "phone"
        const val COLUMN_EMAIL = "email"
        const val COLUMN_CREDITS = "credits"
        const val COLUMN_CREATED_AT = "created_at"

        // 会话表
        const val TABLE_SESSIONS = "chat_sessions"
        /**
         * The tables reuse the column names id, user_id and created_at, so these constants share
         * values and differ only by table.
         */
        const val COLUMN_SESSION_ID = "id"
        const val COLUMN_SESSION_USER_ID = "user_id"
        const val COLUMN_SESSION_TITLE = "title"
        const val COLUMN_SESSION_CREATED_AT = "created_at"
        const val COLUMN_SESSION_UPDATED_AT = "updated_at"

        // 聊天记录表
        const val TABLE_CHAT_HISTORY = "chat_history"
        const val COLUMN_CHAT_ID = "id"
        const val COLUMN_CHAT_USER_ID = "user_id"
        const val COLUMN_CHAT_SESSION_ID = "session_id"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_RESPONSE = "response"
        const val COLUMN_TIMESTAMP = "timestamp"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createUsersTable = """CREATE TABLE $TABLE_USERS (
    $COLUMN_USER_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_USERNAME TEXT UNIQUE NOT NULL,
    $COLUMN_PASSWORD TEXT NOT NULL,
    $COLUMN_PHONE TEXT UNIQUE,
    $COLUMN_EMAIL TEXT UNIQUE,
    $COLUMN_CREDITS INTEGER DEFAULT 100,
    $COLUMN_CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP
)"""

        // New sessions start with the title 新对话, which ChatHistoryDao compares against to decide
        // whether to rename.
        val createSessionsTable = """CREATE TABLE $TABLE_SESSIONS (
    $COLUMN_SESSION_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_SESSION_USER_ID INTEGER NOT NULL,
    $COLUMN_SESSION_TITLE TEXT DEFAULT '新对话',
    $COLUMN_SESSION_CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    $COLUMN_SESSION_UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY ($COLUMN_SESSION_USER_ID) REFERENCES $TABLE_USERS ($COLUMN_USER_ID)
)"""

        // session_id defaults to 0 and has no foreign key, so a row need not belong to an existing
        // session.
        val createChatHistoryTable = """CREATE TABLE $TABLE_CHAT_HISTORY (
    $COLUMN_CHAT_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_CHAT_USER_ID INTEGER NOT NULL,
    $COLUMN_CHAT_SESSION_ID INTEGER DEFAULT 0,
    $COLUMN_MESSAGE TEXT NOT NULL,
    $COLUMN_RESPONSE TEXT NOT NULL,
    $COLUMN_TIMESTAMP TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY ($COLUMN_CHAT_USER_ID) REFERENCES $TABLE_USERS ($COLUMN_USER_ID)
)"""

        db.execSQL(createUsersTable)
        db.execSQL(createSessionsTable)
        db.execSQL(createChatHistoryTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // CREATE TABLE IF NOT EXISTS lets this step run even if the sessions table is already
        // there. Existing chat rows get session_id 0 from the new column's default. No session
        // from AUTOINCREMENT has that id, so those rows show up only in per-user queries such as
        // getChatHistory.
        if (oldVersion < 2) {
            // 创建会话表
            db.execSQL("""CREATE TABLE IF NOT EXISTS $TABLE_SESSIONS (
    $COLUMN_SESSION_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_SESSION_USER_ID INTEGER NOT NULL,
    $COLUMN_SESSION_TITLE TEXT DEFAULT '新对话',
    $COLUMN_SESSION_CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    $COLUMN_SESSION_UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY ($COLUMN_SESSION_USER_ID) REFERENCES $TABLE_USERS ($COLUMN_USER_ID)
)""")
            // 给聊天记录表加上 session_id 列
            try {
                db.execSQL("ALTER TABLE $TABLE_CHAT_HISTORY ADD COLUMN $COLUMN_CHAT_SESSION_ID INTEGER DEFAULT 0")
            } catch (e: Exception) {
                // 列可能已存在，忽略
            }
        }
    }
}
