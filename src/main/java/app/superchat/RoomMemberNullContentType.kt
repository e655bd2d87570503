/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package app.superchat

internal object RoomMemberNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
