/*
 * Serializable enum of fixed lifetimes, encoded by serial name, each carrying its length in
 * seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DisappearingMessageLifetime(
    val ttlSeconds: Long,
) {
    @SerialName("one_hour")
    OneHour(3_600,),

    @SerialName("one_day")
    OneDay(86_400,),

    @SerialName("seven_days")
    SevenDays(604_800,),

    /**
     * 30 × 86,400 = 2,592,000 seconds; likewise 604,800 is 7 × 86,400.
     */
    @SerialName("thirty_days")
    ThirtyDays(2_592_000,),
}
