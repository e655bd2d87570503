package app.superchat.messaging.server

/**
 * Internal to this module, with a fixed message that carries no input detail.
 */
internal class ObjectStorageProvenancePreparationException :
    RuntimeException("object_provenance_preparation_denied")
