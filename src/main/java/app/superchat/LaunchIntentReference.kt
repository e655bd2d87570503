/*
 * Turns an activity result launcher, held as Any, into an Intent callback. Each call launches the
 * given intent through that launcher.
 */
package app.superchat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

class LaunchIntentReference(
    private val receiver: Any,
) : (Intent) -> Unit {
    override fun invoke(p0: Intent) {
        // The launcher's input type cannot be checked at runtime, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        (receiver as ManagedActivityResultLauncher<Any, *>).launch(p0)
    }
}
