/*
 * Registers each new push token for the active server tenant and user, and silently skips any
 * token that arrives while either of them is null.
 */
package app.superchat

import kotlinx.coroutines.flow.FlowCollector

internal class PushTokenCollector<T>(
    private val viewModel: SuperchatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val tenantId = viewModel.activeServerTenantId ?: return
        val userId = viewModel.activeServerUserId ?: return
        viewModel.startPushRegistration(tenantId, userId, value)
    }
}
