package app.superchat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.FunctionReferenceImpl

class LaunchIntentReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        ManagedActivityResultLauncher::class.java,
        "launch",
        "launch(Ljava/lang/Object;)V",
        0,
    ),
    (Intent) -> Unit {
    override fun invoke(p0: Intent) {
        // The launcher's input type is unknown here, so the Intent is passed as Any unchecked.
        @Suppress("UNCHECKED_CAST")
        (receiver as ManagedActivityResultLauncher<Any, *>).launch(p0)
    }
}
