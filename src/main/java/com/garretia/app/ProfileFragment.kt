/*
 * Builds the profile screen by filling the name, a one-character avatar and a phone label from
 * UserManager's current user. It pairs four tabs with four content panels by list position and
 * starts on the first. switchTab restyles every tab and shows only the matching panel. The edit
 * button opens MainActivity with a settings flag.
 */
package com.garretia.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garretia.app.utils.UserManager

/**
 * Profile Fragment
 */
class ProfileFragment : Fragment() {

    private var currentTab = "works"
    /**
     * Filled in onCreateView; tabs and contents must keep the same length and order, since
     * switchTab pairs them by index.
     */
    private var tabs: List<TextView> = emptyList()
    private var contents: List<View> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        // User info from UserManager
        val userName = view.findViewById<TextView>(R.id.userName)
        val userAvatar = view.findViewById<TextView>(R.id.userAvatar)
        val userIdText = view.findViewById<TextView>(R.id.userIdText)

        // Edit button → 跳转设置
        view.findViewById<View>(R.id.editProfile).setOnClickListener {
            openSettings()
        }

        // 加载当前用户信息
        val um = UserManager.getInstance(requireContext())
        val username = um.currentUsername
        // A null or empty username falls back to a fixed non-empty name, so first() below cannot
        // throw.
        val displayName = if (!username.isNullOrEmpty()) username else "用户"
        userName.text = displayName
        userAvatar.text = displayName.first().toString()
        userIdText.text = "豆包号: ${um.currentPhone ?: "未设置"}"

        // Tab switching
        tabs = listOf(
            view.findViewById(R.id.tabWorks),
            view.findViewById(R.id.tabPrivate),
            view.findViewById(R.id.tabAgent),
            view.findViewById(R.id.tabFavorites)
        )
        contents = listOf(
            view.findViewById(R.id.contentWorks),
            view.findViewById(R.id.contentPrivate),
            view.findViewById(R.id.contentAgent),
            view.findViewById(R.id.contentFavorites)
        )

        // Set click listeners
        val tabNames = listOf("works", "private", "agent", "favorites")
        // Each listener captures its own index, which picks the name in tabNames and the panel in
        // contents.
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                switchTab(tabNames[index], index)
            }
        }

        // Initialize
        switchTab("works", 0)

        return view
    }

    /**
     * For index 2, the third tab turns bold with the selected color and only the third panel stays
     * visible, while the other three become GONE.
     */
    private fun switchTab(tab: String, index: Int) {
        currentTab = tab

        // Update tab styles
        tabs.forEachIndexed { i, tv ->
            val isSelected = i == index
            // These ARGB literals exceed the Int range, so they are Longs, and toInt() keeps the
            // same bits as a color Int.
            tv.setTextColor(if (isSelected) 0xFF222222.toInt() else 0xFF999999.toInt())
            tv.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        }

        // Update content visibility
        contents.forEachIndexed { i, v ->
            v.visibility = if (i == index) View.VISIBLE else View.GONE
        }
    }

    private fun openSettings() {
        val intent = Intent(requireActivity(), MainActivity::class.java).apply {
            putExtra("open_settings", true)
        }
        startActivity(intent)
    }
}
