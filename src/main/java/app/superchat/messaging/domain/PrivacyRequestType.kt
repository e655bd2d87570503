/*
 * Names the two kinds of privacy request, data export and account deletion, each mapped to a
 * snake_case wire string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyRequestType {
    @SerialName("data_export")
    DataExport,

    @SerialName("account_deletion")
    AccountDeletion,
}
