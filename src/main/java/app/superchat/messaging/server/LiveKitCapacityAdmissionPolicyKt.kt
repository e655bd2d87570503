/*
 * Helpers for the admission policy: one binds each capacity class to a single environment, and the
 * other rejects snapshots whose counts or flags cannot coexist.
 */
@file:JvmName("LiveKitCapacityAdmissionPolicyKt")

package app.superchat.messaging.server

internal fun LiveKitCapacityClass.matches(environment: LiveKitCapacityEnvironment): Boolean =
  when (this) {
    LiveKitCapacityClass.GUARANTEED_25 -> environment == LiveKitCapacityEnvironment.PRODUCTION
    LiveKitCapacityClass.TEST_50 -> environment == LiveKitCapacityEnvironment.NON_PRODUCTION_TEST
    LiveKitCapacityClass.STAGE_100 -> environment == LiveKitCapacityEnvironment.NON_PRODUCTION_STAGE
  }

/**
 * Every publisher is also a participant, so a publisher count above the participant count, or a
 * publisher flag without the participant flag, is invalid.
 */
internal fun LiveKitCapacitySnapshot.isStructurallyValid(pool: LiveKitCapacityPoolAuthority): Boolean =
  pool.policyRevision > 0 &&
    participantCount >= 0 &&
    publisherCount >= 0 &&
    publisherCount <= participantCount &&
    (!publisherAlreadyAdmitted || participantAlreadyAdmitted)
