/*
 * Refreshes the chat list and empty state, then scrolls to the last message if there is one.
 */
package com.garretia.app

/** 会话切换后刷新列表与空态，并滚动到最新消息。 */
fun MainActivity.scrollChatAfterSessionSwitch() {
    chatAdapter.notifyDataSetChanged()
    updateEmptyState()
    if (messages.isNotEmpty()) {
        chatRecyclerView.smoothScrollToPosition(messages.size - 1)
    }
}
