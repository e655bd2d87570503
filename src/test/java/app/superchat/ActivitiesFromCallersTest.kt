/*
 * Drives two activities the way the app starts them, under Robolectric, with a server helper from
 * standInOnDefaultPort. The first test uploads an image and opens it. It then finds the preview's
 * content description in the Compose semantics tree and checks that signing out finishes the
 * preview. The second test clicks the sign-in button and loads the provider's authorization page
 * in the WebView activity. It then feeds back a redirect, hands the result to the main activity,
 * and checks that the flow ends in an error message while startup stays at sign-in.
 */
package app.superchat

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.stubs.IdentityProviderStandIn
import java.lang.reflect.Proxy
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The attachment viewer and the OIDC sign-in activity, started by their callers. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesFromCallersTest {
    /**
     * JUnit creates a fresh test instance per test, so each test gets its own helper, and stop()
     * releases it after each one.
     */
    private val standIn = standInOnDefaultPort()

    @After
    fun stop() = standIn.stop()

    @Test
    fun anOpenedImageAttachmentShowsInThePreviewUntilSignOutRevokesIt() {
        val app = AppHarness(AnnaToken)
        // Startup with AnnaToken must settle at Ready before the room list is read.
        assertEquals(AndroidStartupState.Ready, app.settledStartup())
        // takeIf turns false into null, so the block yields a value only once realtimeConnected is
        // true.
        app.await { app.viewModel.state.value.realtimeConnected.takeIf { it } }
        // first throws if that room is missing from the state.
        val room = app.viewModel.state.value.rooms.first { it.id == "room-anna-boris-0003" }
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        // Uploads through the view model the bytes decoded from the literal, named dot.png with
        // type image/png.
        app.inViewModel { uploadSelectedAttachment(room, SelectedAttachment("dot.png", "image/png", AttachmentKind.Image, png), "") }
        val attachment = app.await {
            // The block yields the attachment only once a message carries dot.png with a non-empty
            // url. An entry still without a url is skipped.
            app.viewModel.state.value.messages[room.id].orEmpty().flatMap { it.attachments }.firstOrNull { it.fileName == "dot.png" && it.url.isNotEmpty() }
        }
        app.viewModel.openAttachment(attachment)
        // Each poll takes the next start that Robolectric recorded and keeps it only if it targets
        // AttachmentPreviewActivity.
        val intent = app.await { shadowOf(app.app).nextStartedActivity?.takeIf { it.component?.className == AttachmentPreviewActivity::class.java.name } }
        // The preview is built from that exact intent, so it receives whatever openAttachment put
        // into it.
        val preview = Robolectric.buildActivity(AttachmentPreviewActivity::class.java, intent).setup()
        val shown = app.await {
            // Idling the main looper lets pending composition run before the tree is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val content = preview.get().findViewById<ViewGroup>(android.R.id.content)!!
            // The ComposeView's first child is its root, whose semantics owner gives the unmerged
            // tree, so descriptions of nested nodes are not folded into their parents.
            val root = ((content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
            // Walks the tree level by level: each step gathers all children of the previous level,
            // and ifEmpty returns null to end the sequence after the deepest level.
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                .firstOrNull { it == "Предпросмотр вложения" }
        }
        assertEquals("Предпросмотр вложения", shown)
        app.viewModel.signOut()
        // After signOut the test waits until the preview reports isFinishing.
        app.await { preview.get().isFinishing.takeIf { it } }
        // Destroyed before the looper is reset, so no frame of its composition is left pending.
        preview.pause().stop().destroy()
        app.close()
    }

    @Test
    fun theSignInOpensTheProvidersPageAndItsRedirectEndsAtTheIdTokenParsing() {
        // Installed before the harness is built, so it is already in place when the sign-in flow
        // starts.
        IdentityProviderStandIn.install()
        // With null instead of a token, startup must settle at OpeningSignIn.
        val app = AppHarness(null)
        assertEquals(AndroidStartupState.OpeningSignIn, app.settledStartup())
        app.idle()
        // Finds the clickable node that has a child showing the text Войти and invokes its click
        // action directly.
        app.nodes().first { node ->
            SemanticsActions.OnClick in node.config &&
                node.children.any { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text -> text.text == "Войти" } }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // Sign-in is started for a result, so it is read from the activity's recorded starts for
        // result.
        val started = app.await { shadowOf(app.activity).nextStartedActivityForResult }
        val page = Robolectric.buildActivity(AndroidOidcWebViewActivity::class.java, started.intent).setup()
        // Polls until the activity's view tree holds a WebView that has loaded a URL. The walk
        // gathers each ViewGroup's children level by level, like the semantics walk above.
        val webView = app.await {
            app.idle()
            generateSequence(listOf<View>(page.get().window.decorView)) { level ->
                level.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
            }.flatten().filterIsInstance<WebView>().firstOrNull()?.takeIf { shadowOf(it).lastLoadedUrl != null }
        }
        val authorization = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // The first page loaded must be the realm's authorization endpoint.
        assertEquals("/id/realms/superchat-pilot/protocol/openid-connect/auth", authorization.path)
        // The provider's further pages (only their URL is read) open inside the page.
        val next = authorization.buildUpon().path("/id/realms/superchat-pilot/login-actions/authenticate").clearQuery().build()
        // Every method of the proxy returns next, so only calls that expect a Uri can be made on
        // it.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> next } as WebResourceRequest
        // false means the WebView loads the page itself rather than the client taking it over.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        // The provider signs Anna in and redirects back with a code.
        val code = authorization.getQueryParameter("nonce")
        // The redirect echoes the state from the authorization request, and the next line checks
        // that this redirect alone finishes the page.
        shadowOf(webView).webViewClient.onPageStarted(webView, "app.superchat:/oauth2redirect?code=$code&state=${authorization.getQueryParameter("state")}", null)
        assertTrue(page.get().isFinishing)
        // The page's result code and intent are passed to the main activity against the original
        // request intent.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(page.get()).resultCode, shadowOf(page.get()).resultIntent)
        page.pause().stop().destroy()
        // The code is exchanged; the ID token's parsing ends at its blanked literals.
        assertEquals("Не удалось выполнить действие", app.await { app.viewModel.state.value.errorMessage })
        // After the failed exchange, startup remains at OpeningSignIn.
        assertEquals(AndroidStartupState.OpeningSignIn, app.viewModel.startupState.value)
        app.close()
    }
}
