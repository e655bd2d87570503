/*
 * Passes a string to SuperchatViewModel.signIn; any other receiver makes the cast throw.
 */
package app.superchat

class SignInReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).signIn(p0)
    }
}
