/*
 * Startup timeout error whose message is a fixed prefix followed by the stage.
 */
package app.superchat

internal class AndroidStartupTimeoutException(
    val stage: String,
) : IllegalStateException("android_startup_timeout:$stage")
