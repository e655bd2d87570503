package app.superchat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * launch takes Object after erasure, so the descriptor reads Object while invoke accepts Intent.
 */
internal class LaunchIntentRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ManagedActivityResultLauncher::class.java, "launch", "launch(Ljava/lang/Object;)V", 0),
    Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        (receiver as ManagedActivityResultLauncher<Any?, *>).launch(intent)
    }
}
