package com.drarero.mh.model

/**
 * Defaults come from the kind, so changing kind via copy() keeps the old URL and model.
 * resolvedBaseUrl ignores baseUrl when kind.fixedBaseUrl; openRouterProviders turns " anthropic,
 * ,openai,anthropic" into [anthropic, openai], so blank or duplicate slugs never reach routing.
 */
data class ProviderProfile(
    val kind: ProviderKind,
    val baseUrl: String = kind.defaultBaseUrl,
    val model: String = kind.defaultModel,
    val hasSecret: Boolean = false,
    /** API variant to use; defaults per provider kind. */
    val dshApi: String = defaultDshApiForProvider(kind),
    /** Comma-separated OpenRouter provider slugs to prefer in routing.
     *  Empty = no preference.
     *  Example: "anthropic,openai" */
    val openRouterProviderOrder: String = "",
    /** Whether OpenRouter may fall back to other providers when the preferred
     *  ones are unavailable. */
    val openRouterAllowFallbacks: Boolean = true
) {
    /** The base URL the service should dial. Providers with a fixed base URL ignore the stored field. */
    val resolvedBaseUrl: String
        get() = if (kind.fixedBaseUrl) kind.defaultBaseUrl else baseUrl

    /** Parsed OpenRouter provider slug list for routing preferences. */
    val openRouterProviders: List<String>
        get() = openRouterProviderOrder
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
}
