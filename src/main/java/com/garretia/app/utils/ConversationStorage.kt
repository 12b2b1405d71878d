package com.garretia.app.utils

import android.content.Context
import com.garretia.app.model.Conversation
import com.garretia.app.model.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 本地对话列表存储（SharedPreferences + Gson），每个对话的消息单独保存
 */
class ConversationStorage(context: Context) {

    companion object {
        private const val PREFS_NAME = "conversations"
        private const val KEY_LIST = "conversation_list"
        private const val KEY_MESSAGES_PREFIX = "messages_"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 全部对话，最近的在前
     */
    fun getAll(): List<Conversation> {
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        val list: List<Conversation> = gson.fromJson(json, object : TypeToken<List<Conversation>>() {}.type)
        return list.sortedByDescending { it.lastTime }
    }

    /**
     * 按 id 新增或替换对话及其消息
     */
    fun save(conversation: Conversation, messages: List<Message>) {
        val list = getAll().filter { it.id != conversation.id } + conversation
        prefs.edit()
            .putString(KEY_LIST, gson.toJson(list))
            .putString(KEY_MESSAGES_PREFIX + conversation.id, gson.toJson(messages))
            .apply()
    }

    /**
     * 某个对话保存的消息，没有时为空列表
     */
    fun getMessages(id: String): List<Message> {
        val json = prefs.getString(KEY_MESSAGES_PREFIX + id, null) ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<Message>>() {}.type)
    }
}
