/*
 * Renders a terminal-style screen in Compose: a header, optional quick-command chips, a scrolling
 * pane of past commands and their output, an editable command line, and a row of extra keys. The
 * caller owns the output (lines, pendingCommand, liveOutput) and receives commands through
 * callbacks; the screen itself keeps only the typed input, a local command history and the CTRL
 * and ALT toggles. The sendDirectly flag picks one of two paths. When false, submitted text goes
 * to onRun and into the local history, behind a drawn prompt. When true, text goes to
 * onCommandSent with no prompt prefix or history, and Ctrl-C goes to onInterrupt. Two effects keep
 * the pane scrolled to the bottom, and a third loads commandDraft into the input and then reports
 * it consumed.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.drarero.mh.R
import com.drarero.mh.runtime.sanitizeTerminalOutput
import com.drarero.mh.ui.theme.AppThemeMode
import com.drarero.mh.ui.theme.pocketGreen
import com.drarero.mh.ui.theme.pocketOrange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Callbacks fire only from user actions or, for onCommandDraftConsumed, from the draft effect.
 * workingDirectory is used only to build the displayed prompt label and is never passed to a
 * callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(
    lines: List<TerminalOutputLine>,
    sendDirectly: Boolean,
    onRun: (String) -> Unit,
    onCommandSent: (String) -> Unit = {},
    onInterrupt: (() -> Unit)? = null,
    onClear: () -> Unit,
    onToggleTheme: () -> Unit,
    themeMode: AppThemeMode,
    title: String = stringResource(R.string.ws_terminal_linux_title),
    subtitle: String = stringResource(R.string.ws_terminal_linux_subtitle),
    liveOutput: String = "",
    pendingCommand: String? = null,
    commandDraft: String? = null,
    onCommandDraftConsumed: () -> Unit = {},
    workingDirectory: String = "/workspace",
    onExit: (() -> Unit)? = null,
    showThemeToggle: Boolean = false,
    showQuickCommands: Boolean = true,
    fullScreen: Boolean = false
) {
    // Holds the typed text together with its selection and cursor. It is kept with remember, so
    // unlike the CTRL and ALT toggles below it does not survive activity recreation.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    // Holds the commands run through submit in non-direct mode, oldest first, capped at the 50
    // most recent. Quick-command chips and direct-mode sends never enter it.
    var history by remember { mutableStateOf(listOf<String>()) }
    // Position in history while browsing with the arrow keys. A value of -1 means not browsing, so
    // the next up-press starts from the newest entry.
    var historyIndex by remember { mutableStateOf(-1) }
    var ctrlMode by rememberSaveable { mutableStateOf(false) }
    var altMode by rememberSaveable { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val keyboardFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val imeInsets = WindowInsets.ime
    // This is the IME bottom inset in pixels. Any value above zero counts as the soft keyboard
    // being on screen, which hides both the chips and the extra-key row.
    val imeBottom = imeInsets.getBottom(LocalDensity.current)
    val isImeVisible = imeBottom > 0
    val coroutineScope = rememberCoroutineScope()
    // Paths are shown relative to /workspace as "~". Example: "/workspace/app" shows as "~/app". A
    // path outside it, such as "/tmp" or "/workspace2", shows as it is.
    val workingDirectoryLabel =
        if (workingDirectory == "/workspace") "~"
        else if (workingDirectory.startsWith("/workspace/")) "~" + workingDirectory.removePrefix("/workspace")
        else workingDirectory

    // Focuses the input field, then asks the keyboard controller to show, with the show call
    // launched on the screen's coroutine scope. A null controller is skipped. Only the CTRL key
    // calls this, so that the next typed character can be captured.
    fun requestTerminalKeyboard() {
        keyboardFocusRequester.requestFocus()
        coroutineScope.launch {
            keyboardController?.show()
        }
    }

    // Whitespace-only input is ignored and left in place. Otherwise the text is sent untrimmed.
    // Direct mode hands it only to onCommandSent; the other mode calls onRun, appends it to
    // history and ends browsing. Example: with 50 saved commands, a 51st drops the oldest. The
    // field is cleared in both modes.
    fun submit() {
        if (input.text.isNotBlank()) {
            val command = input.text
            if (sendDirectly) {
                onCommandSent(command)
            } else {
                onRun(command)
                history = (history + command).takeLast(50)
                historyIndex = -1
            }
            input = TextFieldValue("")
        }
    }

    // In direct mode this only signals onInterrupt, does nothing if that is null, and leaves the
    // input untouched. Otherwise it just empties the input, the same as escapeInput.
    fun sendCtrlC() {
        if (sendDirectly) onInterrupt?.invoke() else input = TextFieldValue("")
    }

    // Clears the field without any callback and without resetting history browsing.
    fun escapeInput() {
        input = TextFieldValue("")
    }

    // Re-runs only when commandDraft changes, and ignores null or blank drafts. Otherwise the
    // draft replaces the input with the cursor at its end and browsing stops.
    // onCommandDraftConsumed is then called so the caller can reset the draft, which lets the same
    // text count as a fresh change next time.
    LaunchedEffect(commandDraft) {
        if (!commandDraft.isNullOrBlank()) {
            val preloadedCommand = commandDraft
            input = TextFieldValue(preloadedCommand, TextRange(preloadedCommand.length))
            historyIndex = -1
            onCommandDraftConsumed()
        }
    }

    // Moves to an older entry and places it in the field with the cursor at the end, replacing any
    // unsent text. Example with history ["ls", "pwd", "df -h"]: the first press gives index 2 "df
    // -h", then 1 "pwd", then 0 "ls", and further presses stay at 0. With an empty history,
    // lastIndex is -1, getOrNull returns null and nothing changes.
    fun historyUp() {
        val targetIndex = if (historyIndex < 0) history.lastIndex else maxOf(historyIndex - 1, 0)
        history.getOrNull(targetIndex)?.let {
            historyIndex = targetIndex
            input = TextFieldValue(it, TextRange(it.length))
        }
    }

    // Does nothing unless browsing; otherwise it steps to a newer entry. Stepping past the newest
    // returns to -1 and empties the field; it does not restore text typed before browsing. Example
    // with three entries: from index 2, next is 3, which is not below size 3, so the index becomes
    // -1.
    fun historyDown() {
        if (historyIndex < 0) return
        historyIndex = run {
            val next = historyIndex + 1
            if (next >= history.size) -1 else next
        }
        input = history.getOrNull(historyIndex)?.let { TextFieldValue(it, TextRange(it.length)) }
            ?: TextFieldValue("")
    }

    // Keep the output scrolled to the bottom as its content grows
    LaunchedEffect(Unit) {
        // Emits each new maximum scroll offset. Whenever the content grows, through new output or
        // a wrapped input line, the pane jumps to the bottom, even if the user had scrolled up.
        snapshotFlow { scrollState.maxValue }
            .collect { maxScroll ->
                scrollState.scrollTo(maxScroll)
            }
    }

    // A second scroll-to-bottom pass, keyed on the number of lines, the mode and the input length.
    // Each key change cancels and restarts the effect, so a burst of keystrokes within 100 ms
    // produces one scroll after the last keystroke.
    LaunchedEffect(lines.size, sendDirectly, input.text.length) {
        delay(100)
        scrollState.scrollTo(scrollState.maxValue)
    }

    // Tapping a chip calls onRun directly with the fixed text, even in direct mode. This bypasses
    // the input field, submit and the history.
    val quickCommands = listOf("uname -a", "ls -la", "pwd", "node -v", "python3 --version", "df -h", "free -m", "claude --version")

    // Status-bar padding is applied only outside full-screen mode.
    Scaffold(
        modifier = if (!fullScreen) Modifier.statusBarsPadding() else Modifier,
        topBar = {
            if (fullScreen) {
                // Compact header for full-screen mode
                Column {
                    // Compact header row: an icon badge, then the title and subtitle in a weighted
                    // column that takes the free width, then the clear button and the optional
                    // theme button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(pocketOrange.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Terminal,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = pocketOrange
                            )
                        }
                        Spacer(Modifier.width(11.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text(
                                subtitle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.5.sp
                            )
                        }
                        // Clears the output through onClear; the button's content comes from
                        // TerminalScreenIcons.
                        IconButton(onClick = onClear, modifier = Modifier.size(38.dp), content = TerminalScreenIcons.clearOutputIconSized)
                        // The icon shows the mode a tap would switch to. It is LightMode in DARK
                        // and DarkMode otherwise, including SYSTEM even when the system itself is
                        // dark.
                        if (showThemeToggle) {
                            IconButton(onClick = onToggleTheme) {
                                Icon(
                                    if (themeMode == AppThemeMode.DARK) Icons.Default.LightMode else Icons.Default.DarkMode,
                                    contentDescription = stringResource(R.string.theme_toggle)
                                )
                            }
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.24f))
                }
            } else {
                // Standard header for non-full-screen mode, with the same title, subtitle, clear
                // action and optional theme toggle as the compact header.
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .background(
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                                        RoundedCornerShape(9.dp)
                                    )
                                    .border(
                                        1.dp,
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.32f),
                                        RoundedCornerShape(9.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.Terminal,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                Text(
                                    subtitle,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    actions = {
                        IconButton(onClick = onClear, content = TerminalScreenIcons.clearOutputIcon)
                        if (showThemeToggle) {
                            IconButton(onClick = onToggleTheme) {
                                Icon(
                                    if (themeMode == AppThemeMode.DARK) Icons.Default.LightMode else Icons.Default.DarkMode,
                                    contentDescription = stringResource(R.string.theme_toggle)
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .then(if (!fullScreen) {
                    // Outside full-screen mode the content is lifted above the soft keyboard. In
                    // full-screen mode no IME padding is applied here.
                    Modifier.imePadding()
                } else {
                    Modifier
                }),
            horizontalAlignment = Alignment.Start
        ) {
            // Quick command chips, hidden while the soft keyboard is open
            if (showQuickCommands && !isImeVisible) {
                // The chips use their own horizontal scroll state, separate from the output pane's
                // scrollState.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    quickCommands.forEach { command ->
                        AssistChip(
                            onClick = { onRun(command) },
                            label = {
                                Text(command, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
            }
            // Resolved here from themeMode rather than from MaterialTheme. It is passed as
            // darkTheme to every prompt, so the pane and its prompts share one palette.
            val isDarkTheme = when (themeMode) {
                AppThemeMode.DARK -> true
                AppThemeMode.LIGHT -> false
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // terminal background
            val terminalBg = if (isDarkTheme) Color(0xFF090D14) else Color(0xFFF6F8FA)
            // prompt and cursor
            val promptColor = if (isDarkTheme) pocketGreen else Color(0xFF0D7A3E)
            // typed input text
            val inputColor = if (isDarkTheme) Color(0xFFF0F6FC) else MaterialTheme.colorScheme.onSurface
            // command output text
            val outputColor = if (isDarkTheme) Color(0xFFC9D1D9) else MaterialTheme.colorScheme.onSurface
            // muted hint text
            val mutedColor = if (isDarkTheme) Color(0xFF6E7681) else MaterialTheme.colorScheme.onSurfaceVariant

            // Terminal Scrollable Output Window
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .border(
                        1.dp,
                        if (isDarkTheme) MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f) else MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(12.dp)
                    ),
                shape = RoundedCornerShape(12.dp),
                color = terminalBg
            ) {
                // This column owns scrollState, the state that both scroll effects drive. It holds
                // the output and the input field together, so the command line scrolls with the
                // output and sits just below the last entry.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only the output can be selected for copying; the input field sits outside
                    // this container.
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The ready hint appears only when there are no finished lines. The
                            // pending command and live output can still show beneath it.
                            if (lines.isEmpty()) {
                                Text(
                                    stringResource(R.string.workspace_terminal_ready),
                                    color = mutedColor,
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            // Each finished entry is drawn with the current workingDirectoryLabel.
                            // All earlier prompts therefore show the directory in effect now, not
                            // the one in effect when the command ran.
                            lines.forEach { line ->
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    TerminalCommandPrompt(
                                        workingDirectory = workingDirectoryLabel,
                                        command = line.command,
                                        darkTheme = isDarkTheme
                                    )
                                    // Empty output shows no text block. Output with any nonzero
                                    // exitCode is drawn in the theme's error color, indented 8 dp
                                    // under its prompt.
                                    if (line.output.isNotEmpty()) {
                                        Text(
                                            text = sanitizeTerminalOutput(line.output),
                                            modifier = Modifier.padding(start = 8.dp),
                                            color = if (line.exitCode != 0) MaterialTheme.colorScheme.error else outputColor,
                                            fontSize = 12.sp,
                                            fontFamily = FontFamily.Monospace,
                                            lineHeight = 18.sp
                                        )
                                    }
                                }
                            }
                            // In direct mode, a sent command not yet in lines is echoed with a
                            // prompt. In the other mode, pendingCommand is ignored.
                            if (sendDirectly && pendingCommand != null) {
                                TerminalCommandPrompt(
                                    workingDirectory = workingDirectoryLabel,
                                    command = pendingCommand,
                                    darkTheme = isDarkTheme
                                )
                            }
                            // Streaming output shows in both modes whenever it has non-whitespace
                            // text. It lacks the 8 dp indent used for finished output.
                            if (liveOutput.isNotBlank()) {
                                Text(
                                    text = sanitizeTerminalOutput(liveOutput),
                                    color = outputColor,
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace,
                                    lineHeight = 18.sp
                                )
                            }
                        }
                    }

                    // Command input, shown behind the prompt prefix unless input goes straight to a session
                    val promptPrefix = if (sendDirectly) "" else "root@pocket:$workingDirectoryLabel# "
                    // Draws the prompt in front of the text without putting it into input, so
                    // submit, history and the CTRL check see only what the user typed. It is
                    // rebuilt only when the prefix or the theme changes.
                    val prefixVisualTransformation = remember(promptPrefix, isDarkTheme) {
                        VisualTransformation { text ->
                            TransformedText(
                                buildAnnotatedString {
                                    withStyle(SpanStyle(promptColor, fontWeight = FontWeight.Bold)) {
                                        append(promptPrefix)
                                    }
                                    withStyle(SpanStyle(inputColor, fontWeight = FontWeight.SemiBold)) {
                                        append(text.text)
                                    }
                                },
                                object : OffsetMapping {
                                    // Shifts every text offset past the prefix. With the prefix
                                    // "root@pocket:~# ", which is 15 characters, original offset 3
                                    // maps to 18.
                                    override fun originalToTransformed(offset: Int): Int =
                                        offset + promptPrefix.length

                                    // Clamps back into the real text. A tap at display offset 5,
                                    // inside the prompt, gives -10, which is coerced to 0 and puts
                                    // the cursor at the start of the input. In direct mode the
                                    // prefix is empty and offsets pass through unchanged.
                                    override fun transformedToOriginal(offset: Int): Int =
                                        (offset - promptPrefix.length).coerceIn(0, text.length)
                                }
                            )
                        }
                    }
                    // Under CTRL mode, only an edit that lengthens the text is inspected; the
                    // inserted part runs from the old selection start to the new selection end.
                    // Example: "ls" with the cursor at 2, then typing "c", gives "lsc" with end 3.
                    // So typed is "c", sendCtrlC runs and the "c" is dropped. Typing "d" instead
                    // keeps "lsd". Characters are lower-cased first, so 'C' also counts. Deletions
                    // and same-length edits take the plain branch and leave CTRL armed. The field
                    // may wrap over several lines, but Send, Done and Go all submit it.
                    BasicTextField(
                        value = input,
                        onValueChange = { next ->
                            if (ctrlMode && next.text.length > input.text.length) {
                                val typed = next.text.substring(
                                    input.selection.start.coerceAtMost(next.text.length),
                                    next.selection.end.coerceAtMost(next.text.length)
                                )
                                val consumed = typed.any {
                                    when (it.lowercaseChar()) {
                                        'c' -> { sendCtrlC(); true }
                                        else -> false
                                    }
                                }
                                if (!consumed) {
                                    input = next
                                }
                                // CTRL is one-shot: it is cleared after the first lengthening
                                // edit, whether or not that edit was consumed.
                                ctrlMode = false
                            } else {
                                input = next
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(keyboardFocusRequester),
                        singleLine = false,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { submit() },
                            onDone = { submit() },
                            onGo = { submit() }
                        ),
                        textStyle = TextStyle(
                            color = inputColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp
                        ),
                        cursorBrush = SolidColor(promptColor),
                        visualTransformation = prefixVisualTransformation
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }

            // Extra terminal keys, hidden while the soft keyboard is open
            if (!isImeVisible) {
                // The extra keys hide while the keyboard shows. Turning CTRL on opens the keyboard
                // and so hides this row, but CTRL, being saved state, stays armed until the next
                // edit that adds text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Up and down step only through the local history. Direct mode adds nothing to
                    // it, so these keys do nothing unless earlier non-direct commands exist in
                    // this composition.
                    TerminalKeyButton("↑", stringResource(R.string.ws_terminal_previous_command), onClick = ::historyUp)
                    TerminalKeyButton("↓", stringResource(R.string.ws_terminal_next_command), onClick = ::historyDown)
                    // Collapses any selection to a caret one place before its start, never below
                    // 0. Example: "pwd" with the caret at 0 stays at 0.
                    TerminalIconKeyButton(Icons.Default.ArrowBack, stringResource(R.string.ws_terminal_cursor_left), onClick = {
                        input = input.copy(selection = TextRange(maxOf(input.selection.start - 1, 0)))
                    })
                    // Collapses any selection to a caret one place after its end, never past the
                    // text length. Example: with "pwd" selected from 0 to 3, the caret lands at 3.
                    TerminalIconKeyButton(Icons.Default.ArrowForward, stringResource(R.string.ws_terminal_cursor_right), onClick = {
                        input = input.copy(selection = TextRange(minOf(input.selection.end + 1, input.text.length)))
                    })
                    TerminalKeyButton("ALT", stringResource(R.string.ws_terminal_alt_modifier), active = altMode, fixedWidth = true, onClick = {
                        altMode = !altMode
                    })
                    // ESC only clears the input and sends nothing, even in direct mode.
                    TerminalKeyButton("ESC", stringResource(R.string.ws_terminal_escape), onClick = ::escapeInput)
                    // Arms CTRL so that onValueChange checks the next typed character. Arming also
                    // focuses the field and requests the keyboard; tapping again disarms CTRL
                    // without hiding the keyboard.
                    TerminalKeyButton("CTRL", stringResource(R.string.ws_terminal_ctrl_modifier), active = ctrlMode, fixedWidth = true, onClick = {
                        ctrlMode = !ctrlMode
                        if (ctrlMode) {
                            requestTerminalKeyboard()
                        }
                    })
                }
            }
        }
    }
}

/**
 * Outlined key that takes a highlighted look while active. When active, its label also gets a
 * trailing check mark.
 */
@Composable
private fun TerminalKeyButton(
    label: String,
    description: String,
    active: Boolean = false,
    fixedWidth: Boolean = false,
    onClick: () -> Unit
) {
    // fixedWidth gives the toggle keys a constant 78 dp, so adding the check mark does not resize
    // them or shift the neighbouring keys.
    val buttonModifier = Modifier
        .height(34.dp)
        .then(if (fixedWidth) Modifier.width(78.dp) else Modifier)
    OutlinedButton(
        onClick = onClick,
        modifier = buttonModifier,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (active) pocketOrange.copy(alpha = 0.18f) else Color.Transparent,
            contentColor = if (active) pocketOrange else MaterialTheme.colorScheme.onSurface
        ),
        border = BorderStroke(
            1.dp,
            if (active) pocketOrange else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Text(
            if (active) "$label ✓" else label,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

/**
 * Icon-only key sized 34 dp to match the height of the text keys. description becomes the icon's
 * content description.
 */
@Composable
private fun TerminalIconKeyButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit
) {
    IconButton(onClick = onClick, modifier = Modifier.size(34.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp))
    }
}

/**
 * Draws one finished command behind the same "root@pocket:<dir># " prompt the input field shows in
 * non-direct mode. It uses the same prompt and command colors that TerminalScreen picks for each
 * theme.
 */
@Composable
private fun TerminalCommandPrompt(
    workingDirectory: String,
    command: String,
    darkTheme: Boolean = true
) {
    val promptColor = if (darkTheme) pocketGreen else Color(0xFF0D7A3E)
    val commandColor = if (darkTheme) Color(0xFFF0F6FC) else MaterialTheme.colorScheme.onSurface
    // Rebuilt only when the directory label, the command or the theme changes. softWrap below lets
    // long commands wrap over several lines.
    val annotatedCommand = remember(workingDirectory, command, darkTheme) {
        buildAnnotatedString {
            withStyle(SpanStyle(promptColor, fontWeight = FontWeight.Bold)) {
                append("root@pocket:$workingDirectory# ")
            }
            withStyle(SpanStyle(commandColor, fontWeight = FontWeight.SemiBold)) {
                append(command)
            }
        }
    }
    Text(
        text = annotatedCommand,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 18.sp,
        softWrap = true
    )
}
