/*
 * An IllegalStateException with a fixed message marking revoked contacts permission.
 */
package app.superchat

internal class ContactPermissionRevokedException :
    IllegalStateException("contacts_permission_revoked")
