/*
 * Shows a form for the newcomer's username and names, and on Create builds the invite on the IO
 * dispatcher. The node signs a token for the network, a new ephemeral rendezvous key is made, the
 * shared RendezvousProgress is reset, the token is served under that key and the link is built
 * from the key and the public IPs. Once link is set, the form gives way to the link text, copy and
 * share buttons and the progress box. A callback set on the backend when the screen enters
 * composition closes it when the invite is consumed; back and Close close it as well.
 */
package com.brarator.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brarator.chat.AppGraph
import com.brarator.chat.core.id.Id
import com.brarator.chat.dag.InviteLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Invites someone to [networkId]: the inviter picks the name the newcomer joins under, then the
 * node signs an invite token, serves it on a fresh rendezvous key and shows the link (with the
 * node's addresses) to copy or share. Closes once the newcomer has confirmed the join.
 */
@Composable
fun InviteScreen(graph: AppGraph, networkId: Id, onClose: () -> Unit) {
    val backend = graph.backend
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    // A null link means the form is shown; any non-null value switches the screen to the link view
    // for good.
    var link by remember { mutableStateOf<String?>(null) }

    DisposableEffect(networkId) {
        // Keyed by network id. The callback launches onClose in the composition's scope rather
        // than calling it directly, whatever thread the backend calls it from.
        backend.setOnInviteConsumed { scope.launch { onClose() } }
        InviteScreenDisposable(backend)
    }
    // Back closes the screen at once, even while a link is being served.
    BackHandler(onBack = onClose)

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text("Invite to the network", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            // A local copy lets the branch below use the link as a non-null String.
            val shown = link
            if (shown == null) {
                OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(first, { first = it }, label = { Text("First name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(last, { last = it }, label = { Text("Last name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        // Signing runs on the node's executor, so it runs off the main thread.
                        scope.launch {
                            // The order matters: progress is cleared before serving, so the box
                            // shows only this key's progress. The fields are trimmed here, so "
                            // bob " is sent as "bob", while a username of only spaces is already
                            // blocked by the enabled check.
                            link = withContext(Dispatchers.IO) {
                                val token = backend.node.buildInviteToken(networkId.bytes, username = username.trim(), first = first.trim(), last = last.trim())
                                val key = backend.rendezvous.newEphemeralKey()
                                RendezvousProgress.clear()
                                backend.rendezvous.serve(key, token)
                                InviteLinks.buildInvite(key, backend.getPublicIps())
                            }
                        }
                    },
                    enabled = username.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create invite link") }
            } else {
                SelectionContainer { Text(shown, style = MaterialTheme.typography.bodyMedium) }
                Row {
                    // Puts the link on the clipboard as plain text labelled "Invite link".
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("Invite link", shown))
                    }) { Text("Copy") }
                    // A chooser with no title lets the user pick any app that accepts plain text.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shown)
                        context.startActivity(Intent.createChooser(send, null))
                    }) { Text("Share") }
                }
                Spacer(Modifier.height(16.dp))
                // Progress shows only after a link exists, since serving starts in the same step
                // that sets it.
                RendezvousProgressBox()
            }
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = onClose) { Text("Close") }
        }
    }
}
