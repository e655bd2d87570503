/*
 * Holds the tenant, product, deployment and media confidentiality for an admission subject; only
 * code in this module can construct it or read these fields.
 */
package app.superchat.messaging.server

@Suppress("unused")
class LiveKitAdmissionSubjectAuthority internal constructor(
    internal val tenantId: String,
    internal val product: SpaceProduct,
    internal val deploymentId: String,
    internal val mediaConfidentiality: LiveKitMediaConfidentiality,
)
