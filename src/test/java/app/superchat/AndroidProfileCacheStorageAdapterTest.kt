/*
 * Exercises AndroidProfileCacheStorageAdapter against a temporary folder. A message-cache
 * namespace is created once, written through its handle, refused on a second create and reopened
 * with the same bytes, and the inventory scan lists it. The test then checks that a namespace of
 * another resource and a disabled adapter are refused. Last, an adapter rooted at a symlinked
 * folder can still create and scan. Every namespace comes from one fixed container scope at
 * generation 1, so namespaces differ only by resource.
 */
package app.superchat

import app.superchat.messaging.server.ProfileContainerScope
import app.superchat.messaging.server.ProfileResourceBinding
import app.superchat.messaging.server.ProfileScopedResource
import app.superchat.messaging.server.ProfileStorageNamespace
import app.superchat.messaging.server.SpaceEdition
import app.superchat.messaging.server.SpaceProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files

class AndroidProfileCacheStorageAdapterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun namespace(resource: ProfileScopedResource) = ProfileStorageNamespace(
        ProfileResourceBinding(
            resource,
            ProfileContainerScope(
                "tenant-1", "prn_principal0000000000000000", "space-1", SpaceProduct.Personal, SpaceEdition.Personal,
                "deployment-1", 1, 1, setOf("chat"),
            ),
        ),
        generation = 1,
    )

    @Test
    fun messageCacheIsCreatedOnceThenReopenedWithItsPayload() {
        val cache = namespace(ProfileScopedResource.MESSAGE_CACHE)
        val adapter = AndroidProfileCacheStorageAdapter(folder.root, true)
        val created = adapter.execute(ProfileStorageAdapterCommand.Create(cache)) as AndroidProfileCacheStorageResult.Opened
        // A freshly created handle has no payload yet, so read gives null rather than an empty
        // array.
        assertNull(created.handle.read())
        assertTrue(created.handle.replace("cached".encodeToByteArray()))

        // Creating a namespace that already exists is denied rather than overwriting it, so Open
        // is the only way back to the stored payload.
        assertEquals(AndroidProfileCacheStorageResult.Denied, adapter.execute(ProfileStorageAdapterCommand.Create(cache)))
        val reopened = adapter.execute(ProfileStorageAdapterCommand.Open(cache)) as AndroidProfileCacheStorageResult.Opened
        assertEquals("cached", reopened.handle.read()?.decodeToString())
        // The scan takes the expected cache namespaces and an empty second list; the cast makes
        // the test fail if the result is anything but Ready.
        val inventory = adapter.scanInventory(listOf(cache), emptyList()) as AndroidProfileCacheInventoryResult.Ready
        assertEquals(listOf(cache), inventory.inventory.manifests.map { it.namespace })

        // Another resource's namespace and a disabled adapter are refused before touching storage.
        assertEquals(
            AndroidProfileCacheStorageResult.Denied,
            adapter.execute(ProfileStorageAdapterCommand.Create(namespace(ProfileScopedResource.PROFILE_CREDENTIAL_VAULT))),
        )
        assertEquals(
            AndroidProfileCacheStorageResult.Disabled,
            AndroidProfileCacheStorageAdapter(folder.root, false).execute(ProfileStorageAdapterCommand.Open(cache)),
        )

        // Files reached through a linked ancestor folder, as an app's files are on devices, still scan.
        val linked = Files.createSymbolicLink(File(folder.newFolder("user"), "0").toPath(), folder.newFolder("data").toPath()).toFile()
        val throughLink = AndroidProfileCacheStorageAdapter(linked, true)
        // The result of this create is not checked; only the scan that follows is asserted.
        throughLink.execute(ProfileStorageAdapterCommand.Create(cache))
        assertTrue(throughLink.scanInventory(listOf(cache), emptyList()) is AndroidProfileCacheInventoryResult.Ready)
    }
}
