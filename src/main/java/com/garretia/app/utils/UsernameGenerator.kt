package com.garretia.app.utils

/**
 * 随机生成可爱的默认用户名
 */
object UsernameGenerator {

    private val adjectives = listOf("软萌", "元气", "呆萌", "快乐", "甜甜", "暖暖", "酷酷", "迷糊")
    private val nouns = listOf("小熊", "兔叽", "喵喵", "柠檬", "布丁", "团子", "企鹅", "星星")

    fun generateCuteUsername(): String {
        // 例如 "软萌团子123"
        return adjectives.random() + nouns.random() + (100..999).random()
    }
}
