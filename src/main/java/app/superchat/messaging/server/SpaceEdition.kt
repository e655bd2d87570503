/*
 * Editions a space can have; SpaceCatalogEntry pairs Personal only with the Personal product.
 */
package app.superchat.messaging.server

public enum class SpaceEdition { Personal, SharedCloud, Dedicated, CustomerHosted }
