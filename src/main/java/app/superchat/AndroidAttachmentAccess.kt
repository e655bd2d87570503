/*
 * Keeps in-memory grants that tie a random token to an attachment id and an optional deadline
 * measured against SystemClock.elapsedRealtime. observe reads the token from the activity's intent
 * under IntentToken and refuses missing or already expired grants. For accepted grants it
 * re-checks the grant on every ON_START and collects the shared state flow. Any later issue,
 * revoke or revokeAll replaces the map and re-runs that check.
 */
package app.superchat

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

object AndroidAttachmentAccess {
    const val IntentToken: String = "superchat.attachment_access"

    private data class Grant(val attachmentId: String, val deadline: Long?)

    private val grants = MutableStateFlow<Map<String, Grant>>(emptyMap())

    fun issue(attachmentId: String, deadline: Long?): String {
        val token = UUID.randomUUID().toString()
        grants.value += token to Grant(attachmentId, deadline)
        return token
    }

    fun revokeAll() {
        grants.value = emptyMap()
    }

    fun revoke(attachmentIds: Set<String>) {
        grants.value = grants.value.filterValues { it.attachmentId !in attachmentIds }
    }

    // Finishes the activity once its grant is revoked or its deadline passes.
    fun observe(activity: ComponentActivity): Boolean {
        val token = activity.intent.getStringExtra(IntentToken) ?: return false
        val grant = grants.value[token] ?: return false
        // Equality counts as expired: a deadline of 5000 with elapsedRealtime at 5000 returns
        // false.
        if (grant.deadline != null && grant.deadline <= SystemClock.elapsedRealtime()) return false
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                val current = grants.value[token]
                if (current == null || (current.deadline?.let { SystemClock.elapsedRealtime() >= it } ?: false)) activity.finish()
            }
        })
        activity.lifecycleScope.launch {
            grants.collectLatest { current ->
                val latest = current[token]
                if (latest == null) { activity.finish(); return@collectLatest }
                val deadline = latest.deadline ?: return@collectLatest
                // With deadline 8000 at time 5000 it waits 3000 ms; a past deadline waits 0. Any
                // map change cancels the wait and recomputes it.
                delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
                activity.finish()
            }
        }
        return true
    }
}
