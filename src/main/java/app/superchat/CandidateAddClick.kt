/*
 * Turns an add callback into a no-argument click handler that passes this candidate's userId.
 */
package app.superchat

import app.superchat.messaging.domain.DirectoryUserDto

internal class CandidateAddClick(
    private val onAdd: (String) -> Unit,
    private val candidate: DirectoryUserDto,
) : () -> Unit {
    override fun invoke() {
        onAdd(candidate.userId)
    }
}
