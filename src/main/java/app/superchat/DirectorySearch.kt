/*
 * Looks up directory users for an already normalized query through the rest client.
 */
package app.superchat

import app.superchat.messaging.domain.DirectoryUserDto

internal class DirectorySearch(
    private val viewModel: SuperchatViewModel,
    private val normalized: String,
) {
    suspend operator fun invoke(): List<DirectoryUserDto> =
        viewModel.rest.directory(normalized).users
}
