/*
 * Renders two full-screen startup states that share one layout: a background surface holding a
 * scrollable, centered column with a 64dp decorative image at the top. StartupProgressScreen adds
 * a spinner and a status message. StartupActionScreen adds a title, an explanation and a
 * full-width button that hands control back to the caller through onAction. Neither keeps any
 * state of its own, so the caller decides which screen to show and supplies every piece of text.
 */
package app.superchat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shows indeterminate progress; the caller can swap in a new message at each step without leaving
 * this screen.
 */
@Composable
fun StartupProgressScreen(
    message: String
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AndroidBackground
    ) {
        // fillMaxSize comes before verticalScroll, so the viewport is the screen and long text
        // scrolls instead of being clipped; the safe-drawing insets and padding sit inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .safeDrawingPadding()
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the image as decorative, so screen readers skip it.
            Image(
                painter = painterResource(id = R.drawable.pepper_relay),
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .size(28.dp),
                strokeWidth = 3.dp
            )
            Text(
                text = message,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .semantics {
                        // As a polite live region, a changed message is announced by accessibility
                        // services without interrupting speech already in progress.
                        liveRegion = LiveRegionMode.Polite
                    },
                color = AndroidMuted,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Used where startup cannot go on by itself; every button tap calls onAction, and any retry or
 * navigation is left to the caller.
 */
@Composable
fun StartupActionScreen(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AndroidBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .safeDrawingPadding()
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.pepper_relay),
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = 22.dp)
                    .semantics {
                        // Marking the title as a heading lets screen reader users jump straight to
                        // it.
                        heading()
                    },
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = 10.dp),
                color = AndroidMuted,
                textAlign = TextAlign.Center
            )
            // heightIn keeps the button at least 48dp tall, a common minimum touch-target size.
            Button(
                onClick = onAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(top = 22.dp)
            ) {
                Text(actionLabel)
            }
        }
    }
}
