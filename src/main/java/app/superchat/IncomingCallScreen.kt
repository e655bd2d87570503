/*
 * Shows a full-screen prompt for an incoming call and reports the user's choice through callbacks.
 * IncomingCallOverlay hosts IncomingCallScreen in a Dialog. It turns a CallInvitationDto into a
 * caller name and a video flag, and passes the three callbacks through unchanged.
 * IncomingCallScreen stacks a wordmark, an avatar initial with the caller name and call type, and
 * a row of round buttons built by IncomingCallAction. The video flag sets both the status text and
 * whether a third "answer without video" button appears. No state is held here.
 */
package app.superchat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia

@Composable
fun IncomingCallOverlay(
  invitation: CallInvitationDto,
  onAnswer: () -> Unit,
  onAnswerWithoutVideo: () -> Unit,
  onDecline: () -> Unit,
) {
  // Back press goes to onDecline through onDismissRequest, so closing the dialog that way always
  // counts as declining. Taps outside are ignored, so a stray touch cannot reject the call.
  // Turning off the platform default width and decor fitting lets the content fill the whole
  // window, edge to edge.
  Dialog(
    onDismissRequest = onDecline,
    properties = DialogProperties(
      dismissOnBackPress = true,
      dismissOnClickOutside = false,
      usePlatformDefaultWidth = false,
      decorFitsSystemWindows = false,
    ),
  ) {
    IncomingCallScreen(
      callerName = invitation.initiatorDisplayName,
      video = invitation.session.media == CallMedia.Video,
      onAnswer = onAnswer,
      onAnswerWithoutVideo = onAnswerWithoutVideo,
      onDecline = onDecline,
    )
  }
}

@Composable
fun IncomingCallScreen(
  callerName: String,
  video: Boolean,
  onAnswer: () -> Unit,
  onAnswerWithoutVideo: () -> Unit,
  onDecline: () -> Unit,
) {
  // SpaceBetween pins the wordmark to the top and the buttons to the bottom, with the caller block
  // between them. safeDrawingPadding keeps these clear of system bars and cutouts, since the
  // dialog draws edge to edge.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(0xFF102018))
      .safeDrawingPadding()
      .padding(24.dp),
    verticalArrangement = Arrangement.SpaceBetween,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The wordmark is built from three spans so that only the middle span is bold.
    Text(
      buildAnnotatedString {
        append("su")
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("perch") }
        append("at")
      },
      color = Color.White.copy(alpha = 0.88f),
      style = MaterialTheme.typography.titleLarge,
    )
    Column(
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Surface(
        modifier = Modifier.size(124.dp),
        shape = CircleShape,
        color = Color(0xFFDCEBE2),
      ) {
        Box(contentAlignment = Alignment.Center) {
          // Shows the first character after trimming, uppercased; for example "  anna" gives "A".
          // A name that is empty or only whitespace trims to nothing and shows "?".
          Text(
            callerName.trim().firstOrNull()?.uppercase() ?: "?",
            color = Color(0xFF245C45),
            style = MaterialTheme.typography.displayLarge,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
      Text(
        callerName,
        color = Color.White,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.SemiBold,
      )
      // The text reads "Incoming video call" or "Incoming audio call", depending on the flag.
      Text(
        if (video) {
          "Входящий видеозвонок"
        } else {
          "Входящий аудиозвонок"
        },
        color = Color.White.copy(alpha = 0.72f),
        style = MaterialTheme.typography.bodyLarge,
      )
    }
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 8.dp),
      horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IncomingCallAction(
        icon = Icons.Outlined.CallEnd,
        label = "Отклонить",
        background = androidDestructive,
        onClick = onDecline,
      )
      // Audio calls get two buttons and video calls three; SpaceEvenly spreads whichever set is
      // present.
      if (video) {
        IncomingCallAction(
          icon = Icons.Outlined.Call,
          label = "Без видео",
          background = Color.White.copy(alpha = 0.18f),
          onClick = onAnswerWithoutVideo,
        )
      }
      // For video calls the main answer button shows a camera icon. This keeps it distinct from
      // the Call icon on the no-video button beside it.
      IncomingCallAction(
        icon = if (video) Icons.Outlined.Videocam else Icons.Outlined.Call,
        label = "Ответить",
        background = Color(0xFF2F7D5B),
        onClick = onAnswer,
      )
    }
  }
}

/**
 * Draws one round, tappable button with a caption below it. The label is also the icon's content
 * description, so the spoken text matches the visible caption.
 */
@Composable
private fun IncomingCallAction(
  label: String,
  icon: ImageVector,
  background: Color,
  onClick: () -> Unit,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Passing onClick to Surface makes the whole 64dp circle the touch target.
    Surface(
      modifier = Modifier.size(64.dp),
      shape = CircleShape,
      color = background,
      onClick = onClick,
    ) {
      Box(contentAlignment = Alignment.Center) {
        Icon(
          icon,
          contentDescription = label,
          modifier = Modifier.size(29.dp),
          tint = Color.White,
        )
      }
    }
    Text(
      label,
      color = Color.White.copy(alpha = 0.9f),
      style = MaterialTheme.typography.labelMedium,
    )
  }
}
