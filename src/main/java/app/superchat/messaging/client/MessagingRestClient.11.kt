package app.superchat.messaging.client

import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.SafetyReportDto
import app.superchat.messaging.domain.StatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MessagingRestClient(
  private val client: HttpClient,
  private val baseUrl: String
) {
  suspend fun unblockUser(userId: String): StatusResponse = client.delete(messagingRestUrl(baseUrl, "/safety/blocks/${checkedResourceId(userId)}")) {
    authenticate()
  }.bodyOrThrow()

  suspend fun createSafetyReport(request: CreateSafetyReportRequest): SafetyReportDto = client.post(messagingRestUrl(baseUrl, "/safety/reports")) {
    authenticate()
    // The JSON content type lets setBody encode the request through the client's serializer.
    contentType(ContentType.Application.Json)
    setBody(request)
  }.bodyOrThrow()

  // Returns the body on success; otherwise throws with the server's error code (if readable)
  // and the Retry-After delay clamped to 1..60 seconds, in milliseconds.
  private suspend inline fun <reified T> io.ktor.client.statement.HttpResponse.bodyOrThrow(): T {
    if (!status.isSuccess()) {
      // An unreadable or non-JSON error body yields a null code rather than replacing the status
      // error.
      val code = runCatching { body<MessagingErrorResponse>().code }.getOrNull()
      // Only a numeric Retry-After is used, and an HTTP-date gives null. "0" becomes 1000 ms and
      // "300" becomes 60000 ms.
      throw MessagingRemoteException(
        status,
        code,
        headers[HttpHeaders.RetryAfter]
          ?.trim()
          ?.toLongOrNull()
          ?.coerceIn(1L, 60L)
          ?.times(1000L)
      )
    }
    return body()
  }
}
