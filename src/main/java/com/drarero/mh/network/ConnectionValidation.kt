package com.drarero.mh.network

/**
 * The result of a connection check; message and label come from the app's strings.
 */
sealed interface ConnectionValidation {
    data class Success(val message: String) : ConnectionValidation

    /** label is the short badge text for the kind of failure (rejected, rate limited, network, ...). */
    data class Failure(val message: String, val providerMessage: String?, val label: String) : ConnectionValidation
}
