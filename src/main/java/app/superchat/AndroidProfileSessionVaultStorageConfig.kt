package app.superchat

/**
 * Vault storage stays off unless a caller sets enabled to true.
 */
internal data class AndroidProfileSessionVaultStorageConfig(
    val enabled: Boolean = false,
)
