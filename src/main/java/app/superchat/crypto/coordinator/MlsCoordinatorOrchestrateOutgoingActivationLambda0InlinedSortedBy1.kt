/*
 * Orders activation targets by device id, in ascending string order.
 */
package app.superchat.crypto.coordinator

import kotlin.comparisons.compareValues

public class MlsCoordinatorOrchestrateOutgoingActivationLambda0InlinedSortedBy1<T> : Comparator<MlsActivationTarget> {
    override fun compare(left: MlsActivationTarget, right: MlsActivationTarget): Int {
        return compareValues(left.deviceId, right.deviceId)
    }
}
