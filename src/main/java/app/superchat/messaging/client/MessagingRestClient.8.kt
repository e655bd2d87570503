package app.superchat.messaging.client

import app.superchat.messaging.domain.ContactDiscoveryRequest
import app.superchat.messaging.domain.ContactDiscoveryResponse
import app.superchat.messaging.domain.DirectoryPage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.ranges.coerceIn

class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun directory(query: String?, limit: Int): DirectoryPage {
        // A blank or whitespace-only query becomes null, so no query parameter is sent at all.
        val sanitizedQuery = query?.trim()?.takeIf(String::isNotEmpty)
        // Bad input throws IllegalArgumentException before any request is made.
        require(
            sanitizedQuery == null ||
                (sanitizedQuery.length <= 100 && sanitizedQuery.none(Char::isISOControl)),
        ) { "invalid_messaging_directory_search" }
        require(limit in 1..100) { "invalid_messaging_directory_limit" }
        val normalizedBaseUrl: String = messagingRestUrl(baseUrl, "/directory")
        val endpoint: String = normalizedBaseUrl
        val response: HttpResponse = client.get(endpoint) {
            authenticate()
            sanitizedQuery?.let { parameter("query", it) }
            parameter("limit", limit)
        }
        // Any non-2xx status throws MessagingRemoteException instead of returning a page.
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Retry-After is clamped to 1..60 seconds and converted to milliseconds.
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L),
            )
        }
    }

    suspend fun discoverContacts(request: ContactDiscoveryRequest): ContactDiscoveryResponse {
        val requestUrl: String = messagingRestUrl(baseUrl, "/contacts/discover")
        val response: HttpResponse = client.post(requestUrl) {
            authenticate()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            // Retry-After "120" becomes 60000 ms and "0" becomes 1000 ms. A non-numeric value,
            // such as an HTTP date, gives null. The error code is null when the body does not
            // parse as MessagingErrorResponse.
            throw MessagingRemoteException(
                response.status,
                runCatching { response.body<MessagingErrorResponse>().code }.getOrNull(),
                response.headers["Retry-After"]?.trim()?.toLongOrNull()?.coerceIn(1L, 60L)?.times(1000L),
            )
        }
    }
}
