package app.superchat.messaging.client

import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallJoinTicketDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.StartCallRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
  private val client: HttpClient,
  private val baseUrl: String,
) {
  suspend fun startCall(roomId: String, media: CallMedia, clientCallId: String?): CallInvitationDto {
    val response = client.post {
      method = HttpMethod.Post
      // The id is checked before it goes into the path.
      url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls"))
      authenticate()
      contentType(ContentType.Application.Json)
      // A null clientCallId sends the legacy body, which has no clientCallId field. Otherwise the
      // StartCallRequest carries the given id.
      if (clientCallId == null) setBody(LegacyStartCallRequest(media = media)) else setBody(StartCallRequest(media = media, clientCallId = clientCallId))
    }
    if (response.status.isSuccess()) return response.body()
    // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds.
    val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
    // If the error body is missing or cannot be decoded, code is null, so the HTTP status still
    // reaches the caller.
    val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
    // retryAfterMs is null when the header is absent or not a whole number of seconds. For
    // example, "120" gives 60000.
    throw MessagingRemoteException(response.status, code, retryAfterMs)
  }

  suspend fun callJoinTicket(roomId: String, invitationId: String): CallJoinTicketDto {
    val response = client.post {
      method = HttpMethod.Post
      url(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/calls/${checkedResourceId(invitationId)}/join-ticket"))
      authenticate()
    }
    if (response.status.isSuccess()) return response.body()
    // Retry-After is taken in seconds, clamped to 1..60 and turned into milliseconds.
    val retryAfterMs = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.let { it.coerceIn(1L, 60L) * 1000L }
    val code = runCatching { response.body<MessagingErrorResponse>().code }.getOrNull()
    throw MessagingRemoteException(response.status, code, retryAfterMs)
  }

}
