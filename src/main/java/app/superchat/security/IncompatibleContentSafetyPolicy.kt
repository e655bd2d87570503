/*
 * Signals an incompatible content-safety policy; code catching IllegalArgumentException also
 * catches it.
 */
package app.superchat.security

class IncompatibleContentSafetyPolicy(message: String) : IllegalArgumentException(message)
