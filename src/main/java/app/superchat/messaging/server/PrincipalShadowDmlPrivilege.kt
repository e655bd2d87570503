/*
 * Enumerates six SQL table privileges that cover changing table rows or attaching to a table.
 */
package app.superchat.messaging.server

enum class PrincipalShadowDmlPrivilege { INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER }
