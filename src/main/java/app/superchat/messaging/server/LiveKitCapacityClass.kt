/*
 * Per-class limits; STAGE_100 allows 100 participants but only 9 publishers.
 */
package app.superchat.messaging.server

enum class LiveKitCapacityClass(val participantLimit: Int, val publisherLimit: Int) {
  GUARANTEED_25(25, 25),
  TEST_50(50, 50),
  STAGE_100(100, 9),
}
