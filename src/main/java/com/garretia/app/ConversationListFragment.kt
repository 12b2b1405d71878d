/*
 * Lists saved conversations, newest first, and starts chats from them. onCreateView binds the
 * views, creates ConversationStorage and an adapter over the conversations list, and wires the
 * icons and the button. It then loads the list once. onResume loads again, so the list refreshes
 * whenever the fragment returns to the foreground, such as after the chat screen closes. Opening a
 * conversation and starting a new chat both launch MainActivity; only the intent extra tells them
 * apart.
 */
package com.garretia.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.adapter.ConversationAdapter
import com.garretia.app.model.Conversation
import com.garretia.app.utils.ConversationStorage

class ConversationListFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var startNewChatButton: Button
    private lateinit var searchIcon: ImageView
    private lateinit var newChatIcon: ImageView
    private lateinit var adapter: ConversationAdapter
    private lateinit var storage: ConversationStorage
    
    /**
     * Given to the adapter once, then refilled in place by loadConversations rather than
     * reassigned.
     */
    private val conversations = mutableListOf<Conversation>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_conversation_list, container, false)
        
        recyclerView = view.findViewById(R.id.conversationRecyclerView)
        emptyState = view.findViewById(R.id.emptyState)
        startNewChatButton = view.findViewById(R.id.startNewChatButton)
        searchIcon = view.findViewById(R.id.searchIcon)
        newChatIcon = view.findViewById(R.id.newChatIcon)
        
        // Storage and adapter must exist before loadConversations runs at the end of this method.
        storage = ConversationStorage(requireContext())
        adapter = ConversationAdapter(requireContext(), conversations) { conv ->
            startChat(conv)
        }
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        
        // 点击搜索图标
        searchIcon.setOnClickListener {
            showSearchDialog()
        }
        
        // 点击添加图标
        newChatIcon.setOnClickListener {
            startNewChat()
        }
        
        startNewChatButton.setOnClickListener {
            startNewChat()
        }
        
        loadConversations()
        
        return view
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs right after the load in onCreateView, so storage is read
        // twice.
        loadConversations()
    }

    private fun showSearchDialog() {
        val intent = Intent(requireActivity(), SearchActivity::class.java)
        startActivity(intent)
    }

    /**
     * Public, but it uses storage, adapter and the views, which are lateinit and set in
     * onCreateView; a call before that throws UninitializedPropertyAccessException.
     */
    fun loadConversations() {
        val list = storage.getAll()
        // Cleared and refilled so the adapter's list object stays the same; the sort below is
        // stable, so conversations with equal lastTime keep storage order.
        conversations.clear()
        conversations.addAll(list)
        
        // 最近聊天在前
        conversations.sortByDescending { it.lastTime }
        
        // Full refresh, since both the count and the order of items may have changed.
        adapter.notifyDataSetChanged()
        
        // 控制空状态显示
        emptyState.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
        // An empty list shows emptyState and hides the list, otherwise the reverse, so only one of
        // the two is visible.
        recyclerView.visibility = if (conversations.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun startChat(conv: Conversation) {
        val intent = Intent(requireActivity(), MainActivity::class.java)
        // The chat screen gets the conversation id under "group_id".
        intent.putExtra("group_id", conv.id)
        startActivity(intent)
    }

    private fun startNewChat() {
        val intent = Intent(requireActivity(), MainActivity::class.java)
        // This boolean extra marks the launch as a new chat rather than one opening an existing
        // conversation.
        intent.putExtra("start_new_chat", true)
        startActivity(intent)
    }
}
