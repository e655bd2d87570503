package app.superchat.messaging.server

/**
 * Reads the stored profile startup state that exactly matches [request].
 */
interface ProfileStartupStatePort {
    /**
     * A null result means no stored state matched the request.
     */
    suspend fun readExact(request: ProfileStartupStateReadRequest): ProfileStartupStoredState?
}
