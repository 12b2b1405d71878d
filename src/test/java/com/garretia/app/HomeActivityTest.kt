/*
 * Starts HomeActivity and walks its bottom bar, checking which fragment each item shows. The
 * conversations tab with no data shows its empty state, the agent tab lists seven agents, and
 * create and profile swap in their fragments. The cloud item starts CloudDriveActivity instead,
 * and leaves both the selected item and the shown fragment unchanged.
 */
package com.garretia.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 and J4: the home screen's bottom bar from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun bottomBarSwitchesTabsAndCloudOpensDriveKeepingTab() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val nav = home.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Idling after each selection lets the fragment transaction commit before shown() is read.
        fun select(id: Int) { nav.selectedItemId = id; shadowOf(Looper.getMainLooper()).idle() }
        fun shown() = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shown() is ConversationListFragment)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.conversationRecyclerView).visibility)

        select(R.id.nav_agent)
        val agents = home.findViewById<RecyclerView>(R.id.agentRecyclerView)
        assertEquals(7, agents.adapter!!.itemCount)
        val firstRow = agents.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("英语外教 Owen", firstRow.findViewById<TextView>(R.id.agentName).text.toString())

        select(R.id.nav_create)
        assertTrue(shown() is CreateFragment)
        select(R.id.nav_profile)
        assertTrue(shown() is ProfileFragment)

        select(R.id.nav_cloud)
        // The cloud item opens an activity rather than a fragment, so the bar stays on the profile
        // item and the profile fragment stays shown.
        assertEquals(CloudDriveActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(R.id.nav_profile, nav.selectedItemId)
        assertTrue(shown() is ProfileFragment)
    }
}
