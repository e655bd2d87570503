/*
 * Zero-argument callback that asks the SuperchatViewModel receiver to
 * createAccountDeletionRequest.
 */
package app.superchat

internal class CreateAccountDeletionRequestRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).createAccountDeletionRequest()
    }
}
