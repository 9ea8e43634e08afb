/*
 * Checks pure chat helpers with literal inputs. It covers provider error output mapped to user
 * messages, dsh headless lines compacted and classified, chat history trimmed to a character
 * budget, Markdown split into blocks, and OpenRouter routing added to a request body. Each helper
 * is called directly and compared with an exact value, so the cases double as worked examples of
 * their rules.
 */
package com.drarero.mh

import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.runtime.DshHeadlessParser
import com.drarero.mh.runtime.DshLine
import com.drarero.mh.runtime.ProviderRuntimeErrorDetector
import com.drarero.mh.runtime.applyOpenRouterRouting
import com.drarero.mh.runtime.compactDshText
import com.drarero.mh.runtime.recentWithinCharacterBudget
import com.drarero.mh.ui.MarkdownBlock
import com.drarero.mh.ui.parseMarkdown
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Test
    fun providerErrorsAreDetected() {
        val rejected = "The provider rejected the saved API key."
        assertEquals(rejected, ProviderRuntimeErrorDetector.detect("""{"type":"result","is_error":true,"result":"Invalid API key provided"}"""))
        // A 429 retry gets the same rejected-key message as an invalid key or an HTTP 401, while a
        // 500 retry below gives null.
        assertEquals(rejected, ProviderRuntimeErrorDetector.detect("""{"type":"system","subtype":"api_retry","error_status":429}"""))
        assertEquals(rejected, ProviderRuntimeErrorDetector.detect("dsh: HTTP 401 from provider"))
        assertEquals("User not found. Check the API key and provider account.", ProviderRuntimeErrorDetector.detect("error: User not found (invalid api key)"))
        assertNull(ProviderRuntimeErrorDetector.detect("""{"type":"system","subtype":"api_retry","error_status":500}"""))
        assertNull(ProviderRuntimeErrorDetector.detect("All tests passed"))
    }

    @Test
    fun dshTextIsCompactedAndParsed() {
        assertEquals("a b", compactDshText("  a \n b  ", 100, 100))
        // With arguments 5 and 3, whitespace runs become single spaces and only the tail 'd e' of
        // 'abc d e' is kept; a zero first argument below gives an empty string.
        assertEquals("d e", compactDshText("abc d\n\te", 5, 3))
        assertEquals("", compactDshText("abc", 0, 10))
        assertEquals(DshLine.ReasoningHeading, DshHeadlessParser.parseLine("dsh: reasoning:"))
        assertEquals(DshLine.Reasoning("plan the file"), DshHeadlessParser.parseLine("  dsh: reasoning: plan the file"))
        assertEquals(DshLine.Diagnostic("tool write notes.txt"), DshHeadlessParser.parseLine("dsh: tool write notes.txt"))
        // A bare prefix with nothing after it is a Diagnostic holding the whole line, not the
        // reasoning heading.
        assertEquals(DshLine.Diagnostic("dsh:"), DshHeadlessParser.parseLine("dsh:"))
        // Lines without the dsh: prefix are answers, with trailing spaces trimmed.
        assertEquals(DshLine.Answer("Hello"), DshHeadlessParser.parseLine("Hello  "))
    }

    @Test
    fun historyKeepsTheNewestWithinBudget() {
        val history = listOf("first message", "second", "third one").mapIndexed { i, text -> ChatMessage("$i", i % 2 == 0, text) }
        // With a budget of 12 the newest message (9 characters) fits whole, the last 3 characters
        // of 'second' fill the rest, and 'first message' is dropped.
        assertEquals(listOf("ond", "third one"), history.recentWithinCharacterBudget(12).map { it.text })
        assertEquals(history, history.recentWithinCharacterBudget(100))
        assertEquals(emptyList<ChatMessage>(), history.recentWithinCharacterBudget(0))
    }

    @Test
    fun markdownIsParsedIntoBlocks() {
        // Covers each block kind: code keeps its leading spaces, four spaces of indent give bullet
        // level 2, a numbered marker keeps its ')', and an unclosed fence still yields a code
        // block with an empty language.
        val blocks = parseMarkdown("# Title\nSome **bold**\ntext\n\n```bash\n  ls -la\n```\n- one\n    - two\n2) next\n> quote\n---\n```\nopen")
        assertEquals(
            listOf(
                MarkdownBlock.Header(1, "Title"), MarkdownBlock.Paragraph("Some **bold**\ntext"), MarkdownBlock.CodeBlock("bash", "  ls -la"),
                MarkdownBlock.BulletItem(0, "one"), MarkdownBlock.BulletItem(2, "two"), MarkdownBlock.NumberedItem("2)", "next"),
                MarkdownBlock.BlockQuote("quote"), MarkdownBlock.HorizontalRule, MarkdownBlock.CodeBlock("", "open"),
            ),
            blocks,
        )
    }

    @Test
    fun openRouterRoutingGoesIntoTheBody() {
        // The order string is trimmed, blanks are dropped and the repeated anthropic is removed,
        // keeping first-seen order.
        val profile = ProviderProfile(ProviderKind.OPENROUTER, openRouterProviderOrder = " anthropic, ,openai,anthropic", openRouterAllowFallbacks = false)
        val body = applyOpenRouterRouting(JSONObject().put("model", "m"), profile)
        assertEquals("""{"order":["anthropic","openai"],"allow_fallbacks":false}""", body.getJSONObject("provider").toString())
        // A default profile leaves the body untouched, with no provider object.
        assertEquals("""{"model":"m"}""", applyOpenRouterRouting(JSONObject().put("model", "m"), ProviderProfile(ProviderKind.OPENROUTER)).toString())
    }
}
