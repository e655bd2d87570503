package app.superchat.messaging.client

import app.superchat.messaging.domain.CreatePollRequest
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.VotePollRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Room and poll ids pass through checkedResourceId before being placed into the URL path; both
 * calls return the updated message.
 */
class MessagingRestClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    /** Creates a poll in the given chat. */
    suspend fun createPoll(roomId: String, request: CreatePollRequest): MessageDto =
        client.post(messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/polls")) {
            authenticate()
            // Declaring JSON lets Ktor's content negotiation serialize the request object; without
            // it the body is not encoded as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrowMessaging()

    /** Submits a vote on a poll in the given chat. */
    suspend fun votePoll(roomId: String, pollId: String, request: VotePollRequest): MessageDto =
        client.put(
            messagingRestUrl(baseUrl, "/chats/${checkedResourceId(roomId)}/polls/${checkedResourceId(pollId)}/vote"),
        ) {
            authenticate()
            // Same JSON requirement as in createPoll.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.bodyOrThrowMessaging()

}
