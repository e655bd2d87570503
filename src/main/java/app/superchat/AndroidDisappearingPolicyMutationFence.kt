/*
 * Pairs a call-history session fence with a single room id.
 */
package app.superchat

data class AndroidDisappearingPolicyMutationFence(
    val session: AndroidCallHistorySessionFence,
    val roomId: String,
)
