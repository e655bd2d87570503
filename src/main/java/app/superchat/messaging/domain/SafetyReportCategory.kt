/*
 * Lists the categories a safety report can carry, each encoded by its SerialName string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyReportCategory {
    @SerialName("spam")
    Spam,

    @SerialName("harassment")
    Harassment,

    /**
     * Encoded as sexual_exploitation, so renaming the Kotlin constant leaves the serialized value
     * unchanged.
     */
    @SerialName("sexual_exploitation")
    SexualExploitation,

    @SerialName("drugs")
    Drugs,

    @SerialName("terrorism")
    Terrorism,

    @SerialName("other")
    Other,
}
