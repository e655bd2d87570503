/*
 * Callback that launches the given Intent through the receiver, which is cast to
 * ManagedActivityResultLauncher with its input type unchecked.
 */
package app.superchat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchIntentRef(private val receiver: Any?) :
    Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        (receiver as ManagedActivityResultLauncher<Any?, *>).launch(intent)
    }
}
