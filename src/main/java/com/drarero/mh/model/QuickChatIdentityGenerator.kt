package com.drarero.mh.model

/**
 * Eight adjectives times eight nouns give 64 base slugs before numbers are needed.
 */
private val QUICK_ADJECTIVES = listOf("Bright", "Calm", "Clever", "Swift", "Quiet", "Bold", "Lucky", "Sunny")
private val QUICK_NOUNS = listOf("Otter", "Falcon", "Maple", "Comet", "Harbor", "Pixel", "Cedar", "Lantern")

/** A random display name whose slug is not in existingSlugs; a number is added when every pair is taken. */
fun generateQuickChatIdentity(existingSlugs: Set<String>): QuickChatIdentity {
    val adjective = QUICK_ADJECTIVES.random()
    val noun = QUICK_NOUNS.random()
    val base = "${adjective.lowercase()}-${noun.lowercase()}"
    // Tries base, base-2, base-3 and so on; e.g. with bright-otter and bright-otter-2 taken, gives
    // bright-otter-3, shown as "Bright Otter 3".
    val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in existingSlugs }
    val suffix = slug.removePrefix(base).removePrefix("-")
    return QuickChatIdentity(listOf(adjective, noun, suffix).filter(String::isNotEmpty).joinToString(" "), slug)
}
