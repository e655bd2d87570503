/*
 * Single reason the codec reports for any rejected payload.
 */
package app.superchat.messaging.server

public enum class LiveKitCapacityExternalBindingDecodeDenyReason {
  INVALID_PAYLOAD,
}
