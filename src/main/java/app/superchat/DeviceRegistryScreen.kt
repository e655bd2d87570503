package app.superchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The signed-in user's registered devices; revoking one asks first.
 */
@Composable
internal fun DeviceRegistryScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
) {
    val pendingRevokeDeviceId = remember { mutableStateOf<String?>(null) }
    val devices = state.devices
    HomePanel("Устройства", onBack = CloseDevicesRef(viewModel)) {
        homeError(viewModel, state)
        if (state.loading && devices.isEmpty()) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        } else if (devices.isEmpty()) {
            item { Text("Устройств пока нет", color = androidMuted) }
        }
        items(
            count = devices.size,
            key = DeviceRegistryItemKey({ DeviceIdGetter.get(it) as String }, devices),
            contentType = DeviceRegistryItemContentType(DeviceRegistryDefaultContentType, devices),
        ) { index -> with(DeviceRegistryItemContent(devices, state, pendingRevokeDeviceId)) { invoke(index) } }
    }
    pendingRevokeDeviceId.value?.let { deviceId ->
        AlertDialog(
            onDismissRequest = { pendingRevokeDeviceId.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingRevokeDeviceId.value = null
                        RevokeDeviceRef(viewModel)(deviceId)
                    },
                ) { Text("Отозвать") }
            },
            dismissButton = { TextButton(onClick = { pendingRevokeDeviceId.value = null }, content = cancelButtonText) },
            title = { Text("Отозвать устройство?") },
            text = { Text("Устройство $deviceId больше не сможет получать сообщения.") },
        )
    }
}
