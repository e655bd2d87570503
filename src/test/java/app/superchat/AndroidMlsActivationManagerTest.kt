/*
 * Exercises AndroidMlsActivationManager with a mock server that records every request and always
 * answers with the same room in the preparing state. The first test starts encryption on a
 * standard room. It checks that exactly one prepare request goes out, naming this device as
 * coordinator with a generated activation id, before the start fails at the vault binding. The
 * second test checks that an already encrypted room is refused, and that synchronize returns
 * unchanged the rooms it has nothing to do for, without making any request.
 */
package app.superchat

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.E2eeActivationStateDto
import app.superchat.messaging.domain.E2eePreparationDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidMlsActivationManagerTest {
    /**
     * This device id is the coordinator named in the preparing response, so that preparation
     * belongs to this device.
     */
    private val identity = MlsCoordinatorIdentity("tenant-0001", "user-0001", "android-device-0001")
    /**
     * Each entry is the request path and body joined by a space, which the assertions match by
     * prefix and substring.
     */
    private val requests = mutableListOf<String>()
    /**
     * The response lists both devices as required, with activation epoch 1.
     */
    private val preparing = """{"id":"room-0001","kind":"Group","title":"Team","e2eeActivationState":"preparing",""" +
        """"e2eePreparation":{"activationId":"activation-0001","coordinatorDeviceId":"android-device-0001",""" +
        """"expectedActivationEpoch":1,"requiredDeviceIds":["android-device-0001","android-device-0002"]}}"""

    private val manager = AndroidMlsActivationManager(
        ApplicationProvider.getApplicationContext<Context>(),
        MessagingRestClient(
            HttpClient(MockEngine { request ->
                requests += "${request.url.encodedPath} ${request.body.toByteArray().decodeToString()}"
                // The same body answers every request, whatever its path.
                respond(preparing, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
            }) { install(ContentNegotiation) { json() } },
            "https://chat.example/",
            { MessagingAuthSession("access-token-0123456789", "user-0001", "Ann", trusted = true) },
        ),
        identity,
        requireHardwareBackedKey = true,
    )

    /**
     * Only id, kind and title are given, so every other field keeps its default. The second test
     * derives its variants from this room by copy.
     */
    private val standardRoom = RoomDto("room-0001", RoomKind.Group, "Team")

    @Test
    fun turningOnEncryptionPreparesTheRoomThenEndsAtTheVaultBinding() {
        // runBlocking inside assertThrows lets the exception from the suspend call be caught.
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.start(standardRoom) } }
        assertEquals("mls_vault_binding_invalid", error.message)
        // single() also asserts that prepare was the only request before the failure.
        val prepare = requests.single()
        // Passing the request as the message prints its full text if the assertion fails.
        assertTrue(prepare, prepare.startsWith("/api/v1/chats/room-0001/security/e2ee/prepare "))
        assertTrue(prepare, """"coordinatorDeviceId":"android-device-0001"""" in prepare)
        // Only the prefix is checked, because the activation id does not come from the test's
        // input.
        assertTrue(prepare, """"activationId":"android-""" in prepare)
    }

    @Test
    fun onlyStandardRoomsStartAndDevicesOutsideThePreparationAreLeftAlone() = runBlocking {
        val encrypted = standardRoom.copy(securityMode = ConversationSecurityDto.EndToEndEncrypted)
        // A room that is already EndToEndEncrypted is refused.
        assertEquals(
            "mls_room_already_encrypted",
            assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.start(encrypted) } }.message,
        )
        // This preparation names another device as coordinator and requires only that device, so
        // this device has no part in it.
        val elsewhere = standardRoom.copy(
            e2eeActivationState = E2eeActivationStateDto.Preparing,
            e2eePreparation = E2eePreparationDto("activation-0001", "android-device-0002", 1, listOf("android-device-0002")),
        )
        // assertSame checks that the very same instance comes back, not an equal copy.
        assertSame(elsewhere, manager.synchronize(elsewhere))
        assertSame(standardRoom, manager.synchronize(standardRoom))
        // Neither synchronize call nor the refused start sent any request.
        assertEquals(emptyList<String>(), requests)
    }
}
