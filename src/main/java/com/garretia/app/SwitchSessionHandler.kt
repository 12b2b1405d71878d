/*
 * Function object taking a session; each call launches a coroutine that switches to that session.
 */
package com.garretia.app

import androidx.lifecycle.lifecycleScope
import com.garretia.app.model.ChatSession
import kotlinx.coroutines.launch

class SwitchSessionHandler(private val activity: MainActivity) : (ChatSession) -> Unit {
    override fun invoke(session: ChatSession) {
        // Lifecycle scope ties the switch to the activity, cancelling it if the activity is
        // destroyed.
        activity.lifecycleScope.launch { SwitchSessionAction(activity, session).run() }
    }
}
