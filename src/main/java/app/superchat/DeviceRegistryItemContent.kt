/*
 * Renders one row of the device registry list from a captured items list, the shared loading flag
 * and the pending-revoke state.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.superchat.messaging.DeviceRegistryEntryDto

public class DeviceRegistryItemContent(
    private val items: List<DeviceRegistryEntryDto>,
    private val state: SuperchatState,
    private val pendingRevokeDeviceId: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val device = items[index]
            // The callback stores the id the card reports in pendingRevokeDeviceId, which the
            // caller owns and can observe.
            DeviceCard(
                device = device,
                loading = state.loading,
                { pendingRevokeDeviceId.value = it }
            )
        }
}
