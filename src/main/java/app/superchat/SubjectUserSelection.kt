/*
 * Writes the given user's id into the shared subject-id state each time it is invoked as a
 * callback.
 */
package app.superchat

import androidx.compose.runtime.MutableState
import app.superchat.messaging.domain.TenantUserDto

internal class SubjectUserSelection(
    private val user: TenantUserDto,
    private val subjectUserId: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        subjectUserId.value = user.userId
    }
}
