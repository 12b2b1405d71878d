/*
 * Works directly as a filter lambda, returning true only for role "system".
 */
package com.garretia.app

import com.garretia.app.network.Message

/** 识别系统消息。 */
internal object SystemMessageFilter : (Message) -> Boolean {
    override fun invoke(it: Message): Boolean = it.role == "system"
}
