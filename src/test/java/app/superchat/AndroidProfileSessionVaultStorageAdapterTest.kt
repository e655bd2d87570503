/*
 * Checks AndroidProfileSessionVaultStorageAdapter with a fresh 256-bit AES key for each adapter. A
 * handle on a created credential-vault namespace starts empty and round-trips both a value and an
 * empty array. The vault.enc file it writes has a fixed smallest length. An adapter with another
 * key is denied when it opens the same namespace. Changing the file's last byte makes the original
 * handle's read throw rather than return altered bytes.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerScope
import app.superchat.messaging.server.ProfileResourceBinding
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.SpaceEdition
import app.superchat.messaging.server.SpaceProduct
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AndroidProfileSessionVaultStorageAdapterTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each call yields a new random key, so two adapters built with key() never share one.
     */
    private fun key() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    private val namespace = ProfileStorageNamespace(
        ProfileResourceBinding(
            ProfileScopedResource.PROFILE_CREDENTIAL_VAULT,
            ProfileContainerScope(
                "tenant-1", "prn_principal", "space-1", SpaceProduct.Personal, SpaceEdition.Personal,
                "deployment-1", 1, 1, setOf("chat"),
            ),
        ),
        generation = 1,
    )

    @Test
    fun aSealedValueOpensOnlyUnderItsKeyAndUnchanged() {
        val adapter = AndroidProfileSessionVaultStorageAdapter(folder.root, true, key())
        val handle = (adapter.create(namespace) as AndroidProfileSessionVaultStorageResult.Opened).handle
        assertNull(handle.read())
        assertTrue(handle.replace("session".encodeToByteArray()))
        assertEquals("session", handle.read()?.decodeToString())
        // An empty value is stored as a present, zero-length payload, which read tells apart from
        // the null of a vault that holds nothing.
        assertTrue(handle.replace(ByteArray(0)))
        assertEquals(0, handle.read()?.size)

        // single fails unless exactly one file named vault.enc exists anywhere under the root.
        val envelope = folder.root.walk().single { it.name == "vault.enc" }
        // The smallest envelope is the lower bound every profile store checks before opening.
        assertEquals(93L, envelope.length())
        assertEquals(
            AndroidProfileSessionVaultStorageResult.Denied,
            AndroidProfileSessionVaultStorageAdapter(folder.root, true, key()).open(namespace),
        )

        assertTrue(handle.replace("session".encodeToByteArray()))
        // Adding one to the final byte, wrapped by toByte (for example 0x7F becomes 0x80), alters
        // the stored envelope while keeping its length.
        envelope.writeBytes(envelope.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        // The read throws IllegalStateException with exactly this message instead of returning
        // null or the changed bytes.
        assertEquals("profile_session_vault_corrupt", assertThrows(IllegalStateException::class.java) { handle.read() }.message)
    }
}
