/*
 * Hosts the main tabs. A bottom navigation bar swaps fragments into fragmentContainer, except the
 * cloud tab, which opens a separate activity. Each resume asks UpdateManager for an update and
 * shows its dialog when one is returned. Permission results from that dialog's notification
 * request are passed back to UpdateManager.
 */
package com.garretia.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garretia.app.utils.UpdateManager
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        bottomNav = findViewById(R.id.bottomNavigation)

        // Returning true lets the tapped item become selected; false leaves the previous tab
        // highlighted.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_chat -> {
                    // Each tap creates a new fragment instance, so a tab's state is not kept
                    // between switches.
                    switchFragment(ConversationListFragment())
                    true
                }
                R.id.nav_agent -> {
                    switchFragment(AgentFragment())
                    true
                }
                R.id.nav_create -> {
                    switchFragment(CreateFragment())
                    true
                }
                R.id.nav_cloud -> {
                    startActivity(Intent(this, CloudDriveActivity::class.java))
                    // The cloud drive opens as its own activity, and false keeps the current tab
                    // highlighted when the user comes back.
                    false
                }
                R.id.nav_profile -> {
                    switchFragment(ProfileFragment())
                    true
                }
                else -> false
            }
        }

        // On recreation the FragmentManager restores the shown fragment itself, so the default tab
        // is set only on a fresh start.
        if (savedInstanceState == null) {
            bottomNav.selectedItemId = R.id.nav_chat
            switchFragment(ConversationListFragment())
        }
    }

    /**
     * replace removes whatever fragment is in the container; commit schedules the transaction
     * rather than running it at once.
     */
    private fun switchFragment(fragment: androidx.fragment.app.Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
    
    override fun onResume() {
        super.onResume()
        // 首页检查更新
        try {
            // The callback gets null when no update is offered; an exception thrown by this call
            // itself is logged, and the screen keeps working.
            UpdateManager.getInstance(this).checkUpdate { info ->
                if (info != null) {
                    UpdateManager.getInstance(this).showUpdateDialog(this, info)
                }
            }
        } catch (e: Exception) {
            Log.w("FoxinCrash", "首页更新检查失败", e)
        }
    }

    // 更新对话框申请通知权限的结果交给 UpdateManager，由它继续下载
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with other request codes are not forwarded.
        if (requestCode == UpdateManager.NOTIFICATION_PERMISSION_REQUEST_CODE) UpdateManager.getInstance(this).handleNotificationPermissionResult(grantResults)
    }
}
