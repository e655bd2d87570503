package app.superchat

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The app's one window (single top). A FragmentActivity, because the app lock's biometric prompt
 * needs one. It consumes the proofs of push launches forwarded by AndroidPushEntryActivity, asks
 * for the runtime permissions the screens request, and reports going to and from the background
 * so the app lock can close again.
 */
class MainActivity : FragmentActivity() {
    private val viewModel: SuperchatViewModel by viewModels()
    private var lockscreen = IncomingCallLockscreenState()
    private var permissionResult: ((Boolean) -> Unit)? = null
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionResult?.invoke(granted)
        permissionResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity must not consume the same push launch twice.
        if (savedInstanceState == null) consumePushIntent(intent)
        if (savedInstanceState == null) openTrustedDeviceApproval(intent)
        setContent {
            SuperchatAndroidTheme {
                SuperchatApp(viewModel, ::requestPermission)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumePushIntent(intent)
        openTrustedDeviceApproval(intent)
    }

    override fun onStart() {
        super.onStart()
        viewModel.onForegrounded()
    }

    override fun onStop() {
        viewModel.onBackgrounded()
        lockscreen = lockscreen.afterBoundary(IncomingCallLockscreenBoundary.ActivityStopped)
        applyLockscreen()
        super.onStop()
    }

    /** Asks for [permission] unless it is already granted; [onResult] gets the answer. */
    internal fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
            return
        }
        permissionResult = onResult
        permissionLauncher.launch(permission)
    }

    private fun consumePushIntent(intent: Intent?) {
        val verified = AndroidPushIntentProofStore.consume(this, intent) ?: return
        val disposition = AndroidPushEventInbox.record(this, verified.eventId, verified.callAction)
        lockscreen = lockscreen.afterVerifiedPushIntent(verified, disposition)
        applyLockscreen()
        lifecycleScope.launch { viewModel.processPushInbox(verified.eventId) }
    }

    /** The approval notification opens the pending sign-in approval once the app is ready. */
    private fun openTrustedDeviceApproval(intent: Intent?) {
        if (intent?.getBooleanExtra(TrustedDeviceApprovalOpenExtra, false) == true) viewModel.openTrustedDeviceApproval()
    }

    private fun applyLockscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(lockscreen.enabled)
            setTurnScreenOn(lockscreen.enabled)
        }
    }
}
