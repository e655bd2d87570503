/*
 * Runs AndroidDeviceProvisioner against a mocked REST server and checks where provisioning stops
 * and which device id it leaves in shared preferences. provision answers the session and devices
 * endpoints from fixed JSON, fails on any other path, and returns the message of the
 * IllegalArgumentException that provisioning must throw. The tests check four things: the device
 * id persists across runs, it is renewed once the server lists it as revoked, no vault file
 * appears, and a session for another user is refused before any id is stored.
 */
package app.superchat

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidDeviceProvisionerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is the preference file the provisioner writes its device id to, read here to check what
     * it stored.
     */
    private val identities = context.getSharedPreferences("superchat-device-identities-v1", Context.MODE_PRIVATE)
    /**
     * The user id user-0001 matches the one the mocked /api/v1/session endpoint returns.
     */
    private val session = MessagingAuthSession("access-token-0123456789", "user-0001", "Ann", trusted = true)

    private fun provision(devicesJson: String, expectedUserId: String = "user-0001"): String? {
        // error throws IllegalStateException, not the expected IllegalArgumentException, so any
        // unexpected request makes the assertion fail.
        val engine = MockEngine { request ->
            val body = when (request.url.encodedPath) {
                "/api/v1/session" -> """{"tenantId":"tenant-0001","userId":"user-0001","displayName":"Ann"}"""
                "/api/v1/devices" -> devicesJson
                else -> error("unexpected request ${request.url}")
            }
            respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
        }
        // The session provider returns the same fixed session on every call.
        val rest = MessagingRestClient(HttpClient(engine) { install(ContentNegotiation) { json() } }, "https://chat.example/", { session })
        val provisioner = AndroidDeviceProvisioner(context, rest, requireHardwareBackedKey = true)
        // Only the exception's message is returned. A run that does not throw fails assertThrows.
        return assertThrows(IllegalArgumentException::class.java) {
            runBlocking { provisioner.provision(expectedUserId) }
        }.message
    }

    /**
     * single() throws unless exactly one entry is stored, so every check also proves that no
     * second id was added.
     */
    private fun storedDeviceId(): String = identities.all.values.single() as String

    @Test
    fun provisioningEndsAtTheVaultBindingAndKeepsOrRenewsTheDeviceId() {
        // The blanked binding label stops the job before any key, vault file or native call.
        assertEquals("mls_vault_binding_invalid", provision("""{"devices":[]}"""))
        val first = storedDeviceId()
        // The first run generates an id with the android- prefix.
        assertTrue(first.startsWith("android-"))
        assertEquals("mls_vault_binding_invalid", provision("""{"devices":[]}"""))
        // A second run with no devices listed keeps the stored id.
        assertEquals(first, storedDeviceId())

        // The server lists the stored id with revokedAtEpochSeconds set to 2, equal to its expiry.
        val revoked = """{"devices":[{"userId":"user-0001","deviceId":"$first","protocol":"mls10",""" +
            """"createdAtEpochSeconds":1,"expiresAtEpochSeconds":2,"revokedAtEpochSeconds":2,"availableKeyPackageCount":0}]}"""
        assertEquals("mls_vault_binding_invalid", provision(revoked))
        // The revoked id is replaced, still as the single preference entry.
        assertNotEquals(first, storedDeviceId())
        // listFiles can return null, which orEmpty treats as no files.
        assertTrue(context.filesDir.listFiles().orEmpty().none { it.name.endsWith(".vault") })
    }

    @Test
    fun aSessionOfAnotherUserIsRefusedBeforeADeviceIdIsMade() {
        // The expected user id differs from the session's user-0001, so provisioning throws the
        // mismatch message.
        assertEquals("messaging_session_user_mismatch", provision("""{"devices":[]}""", expectedUserId = "user-0002"))
        // No id was stored, so the user check runs before any device id is made.
        assertTrue(identities.all.isEmpty())
    }
}
