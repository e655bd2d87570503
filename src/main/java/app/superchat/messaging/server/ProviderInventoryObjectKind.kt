/*
 * Kinds of stored item an inventory observation describes: objects or thumbnails.
 */
package app.superchat.messaging.server

enum class ProviderInventoryObjectKind {
    OBJECT,
    THUMBNAIL
}
