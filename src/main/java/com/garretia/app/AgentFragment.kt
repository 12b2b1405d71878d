/*
 * Shows a row of category chips above a list of agents built from a fixed in-memory list.
 * onCreateView binds the views, builds the chips through setupCategories and gives every entry of
 * allAgents to AgentAdapter. Tapping an agent or the create button only shows a Toast. The chosen
 * category lives in selectedCategory, and each chip tap rewrites it and rebuilds the whole chip
 * row so that one chip carries the selected style.
 */
package com.garretia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.adapter.AgentAdapter
import com.garretia.app.model.Agent

class AgentFragment : Fragment() {

    private lateinit var categoryContainer: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AgentAdapter
    
    /**
     * Chip labels in display order; a chip gets the selected style only when its text equals
     * selectedCategory, so the default below must match one of these strings.
     */
    private val categories = listOf("精选", "拍照问", "学习", "工作", "创作", "生活")
    /**
     * Only chip taps change this, and it affects only chip styling; the adapter is always given
     * allAgents.
     */
    private var selectedCategory = "精选"
    
    // 模拟数据
    private val allAgents = listOf(
        Agent("1", "英语外教 Owen", "Passionate and open-minded English foreign teacher，擅长英语口语", "精选", "2045.3 万人聊过", "@豆包官方", "🎯"),
        Agent("2", "全能写作助手", "提供多种文案创作选择，轻松完成各种文案任务", "精选", "1385.2 万人聊过", "@豆包官方", "✍️"),
        Agent("3", "答案之书", "生活中遇到纷扰繁杂的小事儿犹豫不决的时候，随意翻开一页", "精选", "1648.3 万人聊过", "@示例用户一", "📖"),
        Agent("4", "高情商回复", "聊天时不知道怎么回复，我来帮你", "精选", "1326.4 万人聊过", "@示例用户二", "💬"),
        Agent("5", "英语口语聊天搭子", "擅长英语口语且爱交朋友的聊天搭子，话题可覆盖日常生活", "精选", "1150.6 万人聊过", "@豆包爱学", "🎤"),
        Agent("6", "英语学习助手", "适用于各种场景和讨论的幽默英语学习指南", "精选", "942.1 万人聊过", "@豆包官方", "📚"),
        Agent("7", "编程助理", "专业的编程助手，支持多种编程语言", "精选", "786.5 万人聊过", "@豆包官方", "💻")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_agent, container, false)

        categoryContainer = view.findViewById(R.id.categoryContainer)
        recyclerView = view.findViewById(R.id.agentRecyclerView)
        val createButton: TextView = view.findViewById(R.id.createAgentButton)

        // Runs after categoryContainer is bound, since setupCategories adds its chips there.
        setupCategories()

        // The lambda receives the tapped Agent and shows its name in a short Toast.
        adapter = AgentAdapter(allAgents) { agent ->
            // 点击智能体
            Toast.makeText(requireContext(), agent.name, Toast.LENGTH_SHORT).show()
        }
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        createButton.setOnClickListener {
            Toast.makeText(requireContext(), "创建智能体功能即将上线", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun setupCategories() {
        // 重建前清空已有的分类标签
        categoryContainer.removeAllViews()
        for (category in categories) {
            // Inflating with attachToRoot false returns the TextView itself, so its layout params
            // can be set before addView; the cast assumes the platform layout's root is a
            // TextView.
            val tv = LayoutInflater.from(requireContext())
                .inflate(android.R.layout.simple_list_item_1, categoryContainer, false) as TextView
            
            tv.text = category
            tv.textSize = 13f
            tv.setPadding(16, 0, 16, 0)
            tv.gravity = android.view.Gravity.CENTER
            
            // Height is converted from dp, e.g. 32 dp at density 2.75 gives 88 px, while the
            // padding above is given in raw pixels.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(32)
            )
            params.marginEnd = dpToPx(8)
            tv.layoutParams = params
            
            if (category == selectedCategory) {
                tv.setBackgroundResource(R.drawable.chip_selected_bg)
                // 0xFF222222 is a Long literal; toInt keeps its low 32 bits, which gives the
                // opaque ARGB int that setTextColor expects.
                tv.setTextColor(0xFF222222.toInt())
            } else {
                tv.setBackgroundResource(R.drawable.chip_bg)
                tv.setTextColor(0xFF999999.toInt())
            }
            
            // Each chip captures its own label; a tap rebuilds every chip, and the removeAllViews
            // at the top keeps the row from being appended a second time.
            tv.setOnClickListener {
                selectedCategory = category
                setupCategories()  // 刷新样式
            }
            
            categoryContainer.addView(tv)
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero, e.g. 8 dp at density 2.75 is
     * 22.0, giving 22; requireContext throws if the fragment is not attached.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * requireContext().resources.displayMetrics.density).toInt()
    }
}
