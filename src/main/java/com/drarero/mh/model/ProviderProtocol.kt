/*
 * Enumerates six provider protocol choices as plain constants with no attached data.
 */
package com.drarero.mh.model

enum class ProviderProtocol {
    CLAUDE_LOGIN,
    ANTHROPIC,
    ANTHROPIC_GATEWAY,
    OPENROUTER,
    OPENAI_RESPONSES,
    OPENAI_CHAT
}
