/*
 * Two member roles, serialized by constant name; MemberDto uses Member as its default.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MemberRole { Owner, Member }
