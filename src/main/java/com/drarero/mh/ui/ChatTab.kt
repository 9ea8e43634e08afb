/*
 * Renders the active project's chat screen from AppUiState and hands user actions to
 * MainViewModel. A chip row switches or creates chats, a lazy list shows the active chat's
 * messages, a card answers a pending permission request, and the bottom row sends a prompt. Chats
 * reload whenever the project id changes, and the prompt text is kept locally.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R

/** The open project's chats (newest first), the active chat's messages, a pending permission request and the prompt. */
@Composable
internal fun ChatTab(viewModel: MainViewModel, state: AppUiState, onRunInTerminal: (String?) -> Unit) {
    // Text returns Unit, so returning it ends the tab with the welcome line when no project is
    // open, and nothing below runs, including the chat load.
    val project = state.activeProject ?: return Text(stringResource(R.string.chat_welcome), Modifier.padding(16.dp))
    LaunchedEffect(project.id) { viewModel.loadChats() }
    // Empty when no chat has activeChatId.
    val messages = state.chats.firstOrNull { it.id == state.activeChatId }?.messages.orEmpty()
    // Rebuilt only when the message list or the terminal callback changes, so the LazyColumn does
    // not get a new item lambda on each recomposition.
    val itemContent = remember(messages, onRunInTerminal) { ChatTabItemContent(messages, onRunInTerminal) {} }
    var prompt by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its chat is the active one, and its click action is
            // remembered per chat and passes that chat to selectChat.
            state.chats.forEach { chat ->
                FilterChip(chat.id == state.activeChatId, onClick = remember(chat) { ChatSwitchAction(viewModel::selectChat, chat) }, label = { Text(chat.title) })
            }
            TextButton(onClick = viewModel::newChat) { Text(stringResource(R.string.ws_new_chat)) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Message ids are the item keys, so rows keep their state as new messages arrive. The
            // content type comes from ChatTabItemsContentType, given a test for empty workItems.
            items(messages.size, key = { messages[it].id }, contentType = ChatTabItemsContentType({ it.workItems.isEmpty() }, messages)) { itemContent(this, it) }
        }
        // The card shows only while permissionRequest is set, and its two buttons call
        // answerPermission with true or false.
        state.permissionRequest?.let { request ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.vm_waiting_approval, request))
                    Row {
                        Button(onClick = { viewModel.answerPermission(true) }) { Text(stringResource(R.string.ws_allow_once)) }
                        TextButton(onClick = { viewModel.answerPermission(false) }) { Text(stringResource(R.string.ws_reject)) }
                    }
                }
            }
        }
        state.message?.let { Text(it, fontSize = 12.sp) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(prompt, { prompt = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.chat_placeholder)) })
            // Send is disabled while a chat run is in progress or the prompt is blank, and the
            // field is cleared right after sendPrompt receives the text.
            Button(enabled = !state.chatRunning && prompt.isNotBlank(), onClick = { viewModel.sendPrompt(prompt); prompt = "" }) { Text(stringResource(R.string.chat_send)) }
        }
    }
}
