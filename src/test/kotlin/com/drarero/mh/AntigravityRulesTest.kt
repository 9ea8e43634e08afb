/*
 * Checks the pure parsing and formatting rules behind the Antigravity agent. It covers JSON event
 * lines from headless output becoming typed events, tool calls getting display names and trimmed
 * output, key-like tokens in tool details being masked, and sign-in screen text being read for a
 * Google authorization URL or a signed-in state. Each case feeds a literal string to a runtime
 * function and compares the exact result, so any change to wording, trimming or masking shows up
 * here.
 */
package com.drarero.mh

import com.drarero.mh.runtime.AntigravityEventParser.parse
import com.drarero.mh.runtime.AntigravityParsedEvent.Initialized
import com.drarero.mh.runtime.AntigravityParsedEvent.Result
import com.drarero.mh.runtime.AntigravityParsedEvent.Text
import com.drarero.mh.runtime.AntigravityParsedEvent.ToolCompleted
import com.drarero.mh.runtime.AntigravityParsedEvent.ToolStarted
import com.drarero.mh.runtime.antigravityToolDisplayName
import com.drarero.mh.runtime.antigravityToolOutput
import com.drarero.mh.runtime.extractGoogleOAuthUrl
import com.drarero.mh.runtime.isSignedInScreen
import com.drarero.mh.runtime.redactToolDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AntigravityRulesTest {
    /**
     * Wraps a step object in a step_update envelope, so each case below only spells out the inner
     * step fields.
     */
    private fun step(json: String) = parse("""{"event":"step_update","step_update":$json}""")

    @Test
    fun eventLines() {
        assertEquals(Initialized("c1"), parse("""{"event":"init","conversation_id":"c1"}"""))
        assertNull(parse("""{"event":"init","conversation_id":" "}"""))
        assertNull(parse("not json {"))
        assertNull(parse("""{"event":"other"}"""))
        // A text_delta wins over the tool fields: even with step_type TOOL_CALL and a tool name
        // the result is Text, and a lone space is kept, unlike the blank conversation id above,
        // which yields null.
        assertEquals(Text(" "), step("""{"text_delta":" ","step_type":"TOOL_CALL","tool_name":"x"}"""))
        assertNull(step("""{"step_type":"PLANNER_RESPONSE"}"""))
        assertEquals(ToolStarted("Run command", "ls -1"), step("""{"step_type":"TOOL_CALL","tool_name":"run_command","tool_info":{"input":{"command":"ls -1"}}}"""))
        // The name and input can come from tool_info.name and tool_info.args instead of tool_name
        // and input.command, and camelCase viewFile becomes View file.
        assertEquals(ToolStarted("View file", "a.txt"), step("""{"step_type":"TOOL_CALL","tool_info":{"name":"viewFile","args":{"path":"a.txt"}}}"""))
        // With no tool name the step type is title-cased and used as both name and detail, so
        // COMMAND gives Command twice.
        assertEquals(ToolStarted("Command", "Command"), step("""{"step_type":"COMMAND"}"""))
        // State DONE turns the step into ToolCompleted, and the output " out\n" is trimmed to
        // "out".
        assertEquals(ToolCompleted("Run command", "out"), step("""{"step_type":"TOOL_CALL","tool_name":"run_command","state":"DONE","tool_info":{"output":" out\n"}}"""))
        // On ERROR the detail comes from tool_info.error.message and is redacted, so the key-like
        // token becomes four bullets, while the name x is capitalised to X.
        assertEquals(ToolCompleted("X", "bad key ••••"), step("""{"step_type":"TOOL_CALL","tool_name":"x","state":"ERROR","tool_info":{"error":{"message":"bad key sk-abcdefghij"}}}"""))
        assertEquals(Result("c1", "SUCCESS", "hi", null), parse("""{"event":"result","result":{"conversation_id":"c1","status":"SUCCESS","response":"hi"}}"""))
        // A result event with no result object still gives Result, with ERROR as status and the
        // top-level error as its last field.
        assertEquals(Result(null, "ERROR", null, "no"), parse("""{"event":"result","error":"no"}"""))
    }

    @Test
    fun toolHelpers() {
        assertEquals("Run command", antigravityToolDisplayName("runCommand"))
        assertEquals("Grep search", antigravityToolDisplayName("grep-search"))
        // Only separators and spaces leave nothing to name, so the fallback Tool is used.
        assertEquals("Tool", antigravityToolDisplayName(" _ "))
        // Twenty lines are cut to the last twelve, 9 through 20.
        assertEquals((9..20).joinToString("\n"), antigravityToolOutput((1..20).joinToString("\n")))
        assertEquals("token •••• and ••••", "token ghp_abcdefgh123 and AIzaSyABCDEFGH".redactToolDetail())
        // Redaction also caps length: 3,000 characters come back as exactly 2,000.
        assertEquals(2_000, "x".repeat(3_000).redactToolDetail().length)
    }

    @Test
    fun signInScreens() {
        val url = "https://accounts.google.com/o/oauth2/v2/auth?client_id=1.apps.googleusercontent.com&code_challenge=abc&state=s-1"
        assertEquals(url, extractGoogleOAuthUrl("Select login method\nOpen this URL:\n$url\nPaste the code: "))
        // This URL, carrying only a state parameter and followed by more text on the same line, is
        // not returned.
        assertNull(extractGoogleOAuthUrl("Select login method\nhttps://accounts.google.com/o/oauth2/auth?state=s1 code"))
        // Among two links the accounts.google.com one is picked although it comes second, and its
        // trailing period is kept.
        assertEquals("https://accounts.google.com/signin/x/abc.", extractGoogleOAuthUrl("Open https://example.com/aaaaaaaaaaaaaaaaaaaa and https://accounts.google.com/signin/x/abc. in a browser"))
        assertNull(extractGoogleOAuthUrl("Starting…"))
        assertTrue(isSignedInScreen("Antigravity CLI 1.0 · signed in with Google AI"))
        assertTrue(isSignedInScreen("? for shortcuts"))
        // The same banner followed by the login menu counts as not signed in.
        assertFalse(isSignedInScreen("Antigravity CLI 1.0\nSelect login method:\n  2. Login with Google"))
    }
}
