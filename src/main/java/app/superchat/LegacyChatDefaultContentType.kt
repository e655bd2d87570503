/*
 * Content-type function for chat messages that returns null for every item.
 */
package app.superchat

public object LegacyChatDefaultContentType : (Any?) -> Nothing? {
    public override fun invoke(p0: Any?): Nothing? = null
}
