/*
 * Five admin decision values that serialize as the snake_case @SerialName strings rather than the
 * constant names.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyAdminDecision {
    @SerialName("start_processing")
    StartProcessing,

    @SerialName("mark_ready")
    MarkReady,

    @SerialName("complete")
    Complete,

    /**
     * Legal hold has paired block and release values.
     */
    @SerialName("block_legal_hold")
    BlockLegalHold,

    @SerialName("release_legal_hold")
    ReleaseLegalHold,
}
