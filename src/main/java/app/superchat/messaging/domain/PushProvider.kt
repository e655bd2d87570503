/*
 * Lists the push delivery providers. Only FCM is defined, and it serializes as "fcm".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PushProvider {
    @SerialName("fcm")
    Fcm,
}
