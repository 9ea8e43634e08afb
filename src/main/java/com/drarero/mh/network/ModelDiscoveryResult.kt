package com.drarero.mh.network

/** Models a provider lists; on failure models is empty and message says why. */
data class ModelDiscoveryResult(
    val models: List<DiscoveredModel>,
    val message: String? = null,
    val providerMessage: String? = null,
) {
    /**
     * An empty model list also sets message, so it counts as not ok.
     */
    val ok: Boolean get() = message == null
}
