/*
 * Enumerates the model providers with their string resources, default endpoint and model, and wire
 * protocol. It also maps a protocol to the API variant name that dsh uses, and that variant picks
 * the auth header and request shape in ProviderClient.
 */
package com.drarero.mh.model

import com.drarero.mh.R

/**
 * The providers the app can talk to; a fixed base URL cannot be edited, so only CUSTOM points anywhere else.
 */
enum class ProviderKind(
    val titleRes: Int,
    val subtitleRes: Int,
    val defaultBaseUrl: String,
    val defaultModel: String,
    val fixedBaseUrl: Boolean,
    val protocol: ProviderProtocol,
) {
    /**
     * CLAUDE and ANTHROPIC share the endpoint and model; CLAUDE_LOGIN still maps to the anthropic
     * variant through the else branch.
     */
    CLAUDE(R.string.provider_title_claude, R.string.provider_subtitle_claude, "https://api.anthropic.com", "claude-sonnet-4-5", true, ProviderProtocol.CLAUDE_LOGIN),
    ANTHROPIC(R.string.provider_title_anthropic, R.string.provider_subtitle_anthropic, "https://api.anthropic.com", "claude-sonnet-4-5", true, ProviderProtocol.ANTHROPIC),
    OPENROUTER(R.string.provider_title_openrouter, R.string.provider_subtitle_openrouter, "https://openrouter.ai/api/v1", "anthropic/claude-sonnet-4.5", true, ProviderProtocol.OPENROUTER),
    DEEPSEEK(R.string.provider_title_deepseek, R.string.provider_subtitle_deepseek, "https://api.deepseek.com", "deepseek-chat", true, ProviderProtocol.OPENAI_CHAT),
    KIMI(R.string.provider_title_kimi, R.string.provider_subtitle_anthropic_compatible, "https://api.moonshot.ai/anthropic", "kimi-k2-turbo-preview", true, ProviderProtocol.ANTHROPIC_GATEWAY),
    NVIDIA(R.string.provider_title_nvidia, R.string.provider_subtitle_nvidia, "https://integrate.api.nvidia.com/v1", "meta/llama-3.3-70b-instruct", true, ProviderProtocol.OPENAI_CHAT),
    OPENCODE(R.string.provider_title_opencode, R.string.provider_subtitle_opencode, "https://opencode.ai/zen/v1", "gpt-5", true, ProviderProtocol.OPENAI_RESPONSES),
    /**
     * The only entry with an editable base URL. Its default points at a local server, and its
     * default model is blank.
     */
    CUSTOM(R.string.provider_title_custom, R.string.provider_subtitle_anthropic_compatible, "http://127.0.0.1:8080/v1", "", false, ProviderProtocol.OPENAI_CHAT),
}

/** The dsh API variant that matches the provider's wire protocol. */
fun defaultDshApiForProvider(kind: ProviderKind): String = when (kind.protocol) {
    // For example, OPENCODE gets "responses"; DEEPSEEK, NVIDIA, CUSTOM and OPENROUTER get "chat";
    // KIMI's gateway protocol falls through to "anthropic".
    ProviderProtocol.OPENAI_RESPONSES -> "responses"
    ProviderProtocol.OPENAI_CHAT, ProviderProtocol.OPENROUTER -> "chat"
    else -> "anthropic"
}
