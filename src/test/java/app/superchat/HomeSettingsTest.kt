package app.superchat

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.canonicalDeviceBundleSignaturePayload
import app.superchat.messaging.client.MessagingAuthSession
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home's settings: appearance, app lock, account, privacy center, devices, tenant admin, notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeSettingsTest : StandInAppTest() {
    private val anna = MessagingAuthSession(AnnaToken, "user-anna-0001", "Анна Смирнова", trusted = true)

    /** Clicks the control whose state reads [state] (a switch). */
    private fun AppHarness.clickState(state: String) {
        // Waits until a matching clickable node exists. When several switches share the same state
        // text, lastOrNull picks the last one in tree order.
        val node = await { nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.StateDescription) == state && SemanticsActions.OnClick in it.config } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idles after invoking the click so the click's effects are composed before the next step.
        idle()
    }

    /** Enters [pin] on the unlock keypad and presses its (unlabelled) unlock button. */
    private fun AppHarness.unlockWith(pin: String) {
        // Each digit key is clicked by its own label.
        pin.forEach { click(it.toString()) }
        // The unlock button has no text, so it is taken as the last enabled clickable node without
        // children. This depends on it coming after the digit keys in tree order.
        val unlock = nodes().last {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config && it.children.isEmpty()
        }
        unlock.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun AppHarness.relock() {
        // Backdating the background time by 31 seconds makes the next foreground count as a long
        // enough absence to require the PIN, which the awaited prompt confirms.
        viewModel.onBackgrounded(System.currentTimeMillis() - 31_000)
        viewModel.onForegrounded()
        awaitText("Введите ПИН-код")
    }

    @Test
    fun appearancePresetsPinLockSettingsAndSignOut() {
        val app = start()
        app.click("Настройки")
        app.click("Оформление и защита")
        app.click("Суперчат")
        val appearance = app.app.getSharedPreferences("conversation-appearance", Context.MODE_PRIVATE)
        // The preset choice is written to preferences asynchronously, so the test polls until the
        // font flag becomes true.
        app.await { appearance.getBoolean("superchat-font", false).takeIf { it } }
        // "Тёмный" and "Верни мне мой" stay locked: no action, marked unavailable.
        assertEquals(2, app.nodes().count { it.config.getOrNull(SemanticsProperties.StateDescription) == "Недоступно" && SemanticsActions.OnClick !in it.config })

        app.click("Задать PIN")
        app.type("Новый PIN", "1234")
        app.type("Повторите PIN", "1234")
        app.click("Сохранить")
        app.awaitText("PIN включён")
        // With a PIN the biometric switch shows; turning it on opens the system prompt.
        assertTrue("Палец или лицо" in app.texts())
        // A PIN is changed by removing it and setting another.
        app.click("Отключить")
        app.click("Задать PIN")
        app.type("Новый PIN", "5678")
        app.type("Повторите PIN", "5678")
        app.click("Сохранить")
        app.awaitText("PIN включён")
        app.relock()
        app.unlockWith("5678")
        app.await { app.viewModel.startupState.value.takeIf { it == AndroidStartupState.Ready } }

        app.click("Настройки")
        app.awaitText("Анна Смирнова")
        app.click("Оформление и защита")
        app.click("Выйти")
        // Signing out takes startup back to the sign-in state.
        app.await { app.viewModel.startupState.value.takeIf { it == AndroidStartupState.OpeningSignIn } }
    }

    @Test
    fun unlockTakesTheRightPinAndPausesAfterFiveWrongOnes() {
        val app = start()
        // The PIN is set through the view model directly, skipping the settings screens.
        app.viewModel.setAppLockPin("2468")
        app.relock()
        app.unlockWith("1111")
        // One wrong PIN leaves 4 attempts, so the pause comes on the fifth wrong one.
        app.awaitText("Неверный ПИН-код. До паузы: 4")
        app.unlockWith("2468")
        app.await { app.viewModel.startupState.value.takeIf { it == AndroidStartupState.Ready } }
        app.relock()
        repeat(5) { app.unlockWith("1111") }
        app.awaitText("Повторите через 30 сек.")
        app.unlockWith("2468")
        // While paused, even the correct PIN is not accepted: the countdown stays visible and
        // startup stays in the unlock-required state.
        assertTrue(app.texts().any { it.startsWith("Повторите через") })
        assertTrue(app.viewModel.startupState.value is AndroidStartupState.LocalUnlockRequired)
    }

    @Test
    fun privacyCenterUnblocksSetsDiscoverabilityAndRunsRequests() {
        // Blocked before start, so the privacy center lists this user as soon as it opens.
        runBlocking { standInClient(anna).blockUser("user-gleb-0004") }
        val app = start()
        app.click("Настройки")
        app.click("Приватность")
        app.awaitText("Глеб Орлов")
        app.click("Убрать")
        app.awaitText("Пользователи, которых вы заблокировали, появятся здесь.")
        app.clickState("Разрешено")
        // Polls until discoverability reads off and mutationKey is cleared, so the next steps run
        // after the switch has settled.
        app.await { app.viewModel.privacyCenter.value.takeIf { !it.phoneDiscoverable && it.mutationKey == null } }

        app.click("Запросить экспорт")
        app.click("Скачать экспорт")
        // Download starts a wrapping intent whose inner intent views JSON. The export is read back
        // through the content resolver from that intent's data Uri.
        val view = app.await { shadowOf(app.app).nextStartedActivity }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/json", view.action to view.type)
        val export = app.app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes().decodeToString() }
        assertTrue("Анна Смирнова" in export && "Всем привет! Планёрка в 10:00." in export)

        app.click("Запросить удаление")
        // Queueing a deletion needs the confirmation word typed into the field.
        app.type("Подтверждение", "удалить")
        app.click("Поставить в очередь")
        app.awaitText("Статус: Запрос принят")
        app.click("Отменить запрос")
        app.awaitText("Статус: Отменено")
    }

    @Test
    fun deviceRegistryListsOwnDevicesAndRevokesOne() {
        // A fresh P-256 key pair, matching SHA256withECDSA below.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // Epoch seconds. The bundle is set to expire 86_400 seconds, one day, after creation.
        val now = System.currentTimeMillis() / 1_000
        val unsigned = DevicePublicBundleDto(
            userId = "user-anna-0001", deviceId = "device-home-0001", keyPackageId = "kp-home-0001", credentialBase64Url = "Y3IdEKGzhOgdxA5pc09mPAIsd0M",
            keyPackageBase64Url = "a2V5LXBhY2thZ2UtaG9tZS10ZXN0", deviceSigningPublicKeyBase64Url = encoder.encodeToString(keys.public.encoded),
            bundleSignatureBase64Url = "", createdAtEpochSeconds = now, expiresAtEpochSeconds = now + 86_400,
        )
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            // The payload is built from the bundle while its signature field is still empty. Only
            // after signing is the signature copied in, so the signature never covers itself.
            update(canonicalDeviceBundleSignaturePayload("tenant-standin", unsigned))
            sign()
        }
        runBlocking { standInClient(anna).publishDevice(unsigned.copy(bundleSignatureBase64Url = encoder.encodeToString(signature))) }
        val app = start()
        app.click("Настройки")
        app.click("Устройства")
        app.awaitText("device-home-0001")
        app.click("Отозвать")
        app.awaitText("Отозвать устройство?")
        app.click("Отозвать")
        // single() requires that exactly this one device is listed. await then waits for its
        // revocation time to be set.
        app.await { app.viewModel.state.value.devices.single().revokedAtEpochSeconds }
        app.await { app.texts().firstOrNull { it.startsWith("Отозвано") } }
    }

    @Test
    fun tenantAdminsInviteByNumberAndRecoverAPhoneWithASecondOperator() {
        val app = start()
        app.click("Настройки")
        app.type("Номер телефона", "+79990000055")
        app.click("Создать код восстановления")
        // The code is read from state so the share text can be checked against it.
        val code = app.await { app.viewModel.state.value.latestInviteCode }
        app.click("Поделиться приглашением")
        val share = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Код приглашения: $code"))
        app.click("Закрыть")
        // Closing the dialog must remove the code from the screen.
        app.awaitText(code, shown = false)
        // A number the server refuses shows its error on this screen.
        app.type("Номер телефона", "12-34")
        app.click("Создать код восстановления")
        // Whatever error message state holds after the refusal must also appear as text.
        app.awaitText(app.await { app.viewModel.state.value.errorMessage })

        app.click("Восстановление номера")
        app.click("Глеб Орлов")
        app.type("Старый номер", "+79990000004")
        app.type("Новый номер", "+79990000044")
        app.type("Код причины", "lost_phone")
        app.click("Создать заявку")
        app.awaitText("Ожидается код нового номера")
        val sms = standIn.deliveries.last { it.channel == "sms" && it.to == "+79990000044" }.data.getValue("text")
        app.type("Код с нового номера", sms.takeLast(6))
        app.click("Проверить код")
        // The operator who opened the request cannot finish it themselves.
        app.awaitText("Завершение доступно только второму оператору.")
        // The first harness is closed before a second user's harness starts.
        app.close()

        // Boris, the second admin, may complete once the cooling period ends; here he cancels.
        val boris = start(Boris.token, Boris.userId, Boris.displayName)
        boris.click("Настройки")
        boris.click("Восстановление номера")
        boris.awaitText("Завершить восстановление")
        // For the second admin, the restriction note is absent and the complete action is offered.
        assertFalse("Завершение доступно только второму оператору." in boris.texts())
        boris.click("Отменить")
        boris.awaitText("Отменено")
    }

    @Test
    fun notificationPromptAsksOnceThenPointsToTheSettings() {
        val app = start()
        app.click("Включить")
        // "Включить" requests exactly one permission, POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // The permission is never granted here, yet the in-app prompt still disappears after
        // asking.
        app.awaitText("Включите уведомления, чтобы не пропускать сообщения и звонки.", shown = false)
        app.close()
        val again = start()
        // On a fresh start after the one request, the prompt no longer asks again; it points to
        // the Android settings instead.
        again.awaitText("Уведомления выключены. Их можно включить в настройках Android.")
        again.click("Не сейчас")
        again.awaitText("Уведомления выключены. Их можно включить в настройках Android.", shown = false)
        // Dismissing the prompt leaves the user signed in.
        assertNotNull(again.viewModel.state.value.signedInUserId)
    }
}
