/*
 * Builds MLS coordinators for one identity on Android, each over a transactional vault whose
 * Android backend is keyed by tenant, user and device. initialize stores a given crypto state.
 * ensureInitialized creates the first crypto state from a new native client, or confirms that
 * stored state belongs to this identity. open returns a coordinator only after the same identity
 * check. A new vault is built on every call, so only the context, REST client and hardware-key
 * flag live across calls.
 */
package app.superchat

import android.content.Context
import app.superchat.crypto.coordinator.MlsCoordinator
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.crypto.vault.MlsTransactionalVault
import app.superchat.messaging.client.MessagingRestClient
import uniffi.superchat_mls_core.MlsClient

/**
 * requireHardwareBackedKey is passed to every vault backend this provider builds.
 */
class AndroidMlsCoordinatorProvider(context: Context, private val rest: MessagingRestClient, private val requireHardwareBackedKey: Boolean = true) {
    /**
     * The application context is kept so that a short-lived context passed in is not retained by
     * the vault backends.
     */
    private val applicationContext = context.applicationContext

    suspend fun initialize(identity: MlsCoordinatorIdentity, initialCryptoState: ByteArray) =
        MlsCoordinator.initializeVault(vault(identity), identity, initialCryptoState)

    suspend fun ensureInitialized(identity: MlsCoordinatorIdentity) {
        val vault = vault(identity)
        val snapshot = vault.load()
        // Any stored state means the vault is already set up: only verify it belongs to this identity.
        if (snapshot.cryptoState.isNotEmpty() || snapshot.coordinatorState.isNotEmpty()) {
            // The coordinator opened here is closed by use right after the identity check.
            MlsCoordinator.open(vault, AndroidMlsCryptoFactory, AndroidMlsControlRemote(rest)).use {
                require(it.identity == identity) { "mls_coordinator_identity_mismatch" }
            }
            return
        }
        // The native client is closed once its first snapshot is taken, so only the snapshot bytes
        // reach the vault.
        MlsClient.create(identity.toNative()).use { client ->
            val initial = client.snapshot().bytes
            MlsCoordinator.initializeVault(vault, identity, initial)
        }
    }

    suspend fun open(identity: MlsCoordinatorIdentity): MlsCoordinator {
        val vault = vault(identity)
        // The caller owns the returned coordinator and must close it.
        return MlsCoordinator.open(vault, AndroidMlsCryptoFactory, AndroidMlsControlRemote(rest))
            .also { require(it.identity == identity) { "mls_coordinator_identity_mismatch" } }
    }

    /**
     * The vault is scoped by tenant, user and device, so identities sharing a device get separate
     * stores.
     */
    private fun vault(identity: MlsCoordinatorIdentity) = MlsTransactionalVault(
        AndroidMlsVaultBackend(
            context = applicationContext,
            tenantId = identity.tenantId,
            userId = identity.userId,
            deviceId = identity.deviceId,
            requireHardwareBackedKey = requireHardwareBackedKey
        )
    )
}
