/*
 * Restores a stored snapshot into a native MLS client and wraps it as a coordinator crypto
 * session.
 */
package app.superchat

import app.superchat.crypto.coordinator.MlsCryptoFactory
import app.superchat.crypto.coordinator.MlsCryptoSession
import uniffi.superchat_mls_core.MlsClient

internal object AndroidMlsCryptoFactory : MlsCryptoFactory {
    override fun restore(snapshot: ByteArray): MlsCryptoSession = AndroidMlsCryptoSession(MlsClient.restore(snapshot))
}
