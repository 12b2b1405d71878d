/*
 * Function object taking a session; each call launches a coroutine that deletes that session.
 */
package com.garretia.app

import androidx.lifecycle.lifecycleScope
import com.garretia.app.model.ChatSession
import kotlinx.coroutines.launch

class DeleteSessionHandler(private val activity: MainActivity) : (ChatSession) -> Unit {
    override fun invoke(session: ChatSession) {
        // The coroutine runs in the activity's lifecycle scope, so it is cancelled once the
        // activity is destroyed.
        activity.lifecycleScope.launch { DeleteSessionAction(activity, session).run() }
    }
}
