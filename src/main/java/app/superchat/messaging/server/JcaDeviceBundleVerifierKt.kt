/*
 * Treats two EC parameter sets as the same when curve, generator, order and cofactor are all
 * equal.
 */
@file:JvmName("JcaDeviceBundleVerifierKt")

package app.superchat.messaging.server

import java.security.spec.ECParameterSpec

internal fun ECParameterSpec.matches(expected: ECParameterSpec): Boolean =
    curve == expected.curve &&
        generator == expected.generator &&
        order == expected.order &&
        cofactor == expected.cofactor
