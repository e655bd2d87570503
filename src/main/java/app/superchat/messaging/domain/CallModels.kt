/*
 * Declares one top-level compile-time string constant naming a provider id.
 */
package app.superchat.messaging.domain

const val LiveKitProviderId = "livekit"
