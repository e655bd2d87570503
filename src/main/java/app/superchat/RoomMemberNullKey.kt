/*
 * Key function that returns null for every item, whatever argument it receives.
 */
package app.superchat

internal object RoomMemberNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
