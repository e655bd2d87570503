/*
 * Forwards a group name and its DirectoryUserDto members to createGroup, casting the receiver to
 * SuperchatViewModel on each call.
 */
package app.superchat

import app.superchat.messaging.domain.DirectoryUserDto

internal class CreateGroupRef(private val receiver: Any?) :
    Function2<String, List<DirectoryUserDto>, Unit> {
    override fun invoke(name: String, members: List<DirectoryUserDto>) {
        (receiver as SuperchatViewModel).createGroup(name, members)
    }
}
