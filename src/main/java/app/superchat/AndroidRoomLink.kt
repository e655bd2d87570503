/*
 * Value pairing a message id and URL with an optional deadline.
 */
package app.superchat

data class AndroidRoomLink(
    val messageId: String,
    val url: String,
    val deadline: Long? = null
)
