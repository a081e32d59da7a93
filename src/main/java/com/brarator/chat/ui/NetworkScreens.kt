/*
 * Composes the two screens shown before the app has a usable network: onboarding, which creates a
 * network or hands off to the join flow, and the full-screen join flow driven by
 * UiState.joinState. After a create, onboarding does not call onReady from the create coroutine. A
 * launched effect instead polls the backend on the IO dispatcher and calls onReady once any
 * network is listed. The join screen switches on the JoinState variant and keys its remembered
 * text and flags to that state or invite, so moving to a new one starts fresh.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarator.chat.AppGraph
import com.brarator.chat.ChatStore
import com.brarator.chat.JoinState
import com.brarator.chat.UiState
import com.brarator.chat.dag.DagChatBackend
import com.brarator.chat.dag.InviteLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls every 500 ms until the backend reports at least one available network.
 */
private suspend fun waitForNetworks(backend: DagChatBackend) {
    // Loops with no upper bound and ends only when a network is listed or the calling coroutine is
    // cancelled, since delay is a cancellation point.
    while (backend.availableNetworks().isEmpty()) delay(500L)
}

/**
 * After 15 seconds, reveals the bootstrap fallback unless [contacted] has become true.
 */
private suspend fun awaitBootstrapTimeout(
    contacted: MutableState<Boolean>,
    showBootstrap: MutableState<Boolean>,
) {
    // The wait starts when the effect launches, so each new invite in the Connecting state gets
    // its own full 15 s, and leaving that state cancels the wait before the check.
    delay(15000L)
    // contacted is read once, after the delay, and this function only ever sets showBootstrap to
    // true.
    if (!contacted.value) showBootstrap.value = true
}

/**
 * First screen while the node belongs to no network: create one, or join one with an invite
 * link (which hands over to [JoinNetworkFullScreen]). [onReady] runs once a network exists,
 * however it arrived.
 */
@Composable
fun NetworkOnboardingScreen(graph: AppGraph, onReady: () -> Unit) {
    val scope = rememberCoroutineScope()
    var networkName by remember { mutableStateOf("") }
    // Set on the first tap of Create; from then on it disables both buttons and shows the spinner
    // in this composition.
    var creating by remember { mutableStateOf(false) }

    // Keyed on graph, so a new graph restarts the wait; polling runs on IO and onReady runs back
    // on the composition's context once the loop exits.
    LaunchedEffect(graph) {
        withContext(Dispatchers.IO) { waitForNetworks(graph.backend) }
        onReady()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Welcome", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Create a network, or join one with an invite link.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = networkName,
            onValueChange = { networkName = it },
            label = { Text("Network name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // Enabled only for a non-blank name, so the trimmed name is never empty; for example "
        // Home " is sent as "Home".
        Button(
            onClick = {
                creating = true
                val name = networkName.trim()
                // createNetwork blocks on the node's executor, so it runs off the main thread.
                scope.launch(Dispatchers.IO) {
                    // The new id is made active right away; onReady comes from the polling effect
                    // once the network is listed.
                    val id = graph.backend.createNetwork(name)
                    graph.backend.setActiveNetwork(id)
                }
            },
            enabled = networkName.isNotBlank() && !creating,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Create network") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { graph.chatStore.openJoinInput() },
            enabled = !creating,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Join with an invite link") }
        if (creating) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * The whole screen while a join is under way ([UiState.joinState] not Idle): link entry, then
 * connecting to the inviter (with the rendezvous progress lines and, after 15 s without contact,
 * a bootstrap-link fallback), then syncing the network.
 */
@Composable
fun JoinNetworkFullScreen(state: UiState, store: ChatStore, graph: AppGraph) {
    // Copied to a local so the when branches can smart-cast it to each JoinState variant.
    val join = state.joinState
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (join) {
            is JoinState.Input -> {
                // Keyed on join, so a different Input state re-seeds the field from its
                // initialLink, while typing keeps the current text.
                var link by remember(join) { mutableStateOf(join.initialLink) }
                Text("Join a network", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(16.dp))
                // Flags an error only when text is present and fails to parse, so an empty field
                // is not shown as wrong.
                OutlinedTextField(
                    value = link,
                    onValueChange = { link = it },
                    label = { Text("Invite link") },
                    isError = link.isNotBlank() && InviteLinks.parseInvite(link.trim()) == null,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The trimmed link is parsed on each recomposition to gate the button; startJoin
                // receives the same trimmed text.
                Button(
                    onClick = { store.startJoin(link.trim()) },
                    enabled = InviteLinks.parseInvite(link.trim()) != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Join") }
            }
            is JoinState.Connecting -> {
                // Both flags are keyed on the invite, so a different invite resets them to false
                // and the effect below restarts its 15 s timer.
                val contacted = remember(join.invite) { mutableStateOf(false) }
                val showBootstrap = remember(join.invite) { mutableStateOf(false) }
                LaunchedEffect(join.invite) { awaitBootstrapTimeout(contacted, showBootstrap) }
                Text("Connecting to the inviter…", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                RendezvousProgressBox()
                // Either the local timer or the join state itself can reveal the fallback.
                if (showBootstrap.value || join.showBootstrap) {
                    // Unkeyed, so the typed text lasts only while this block stays composed and is
                    // lost if the fallback is hidden and shown again.
                    var bootstrap by remember { mutableStateOf("") }
                    Spacer(Modifier.height(24.dp))
                    Text(
                        "No contact yet. A bootstrap link from someone on the network can help.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = bootstrap,
                        onValueChange = { bootstrap = it },
                        label = { Text("Bootstrap link") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The link is parsed once for enabled and again on click; only a link that
                    // parses reaches applyBootstrap, with its ips.
                    TextButton(
                        onClick = {
                            InviteLinks.parseBootstrap(bootstrap.trim())?.let { graph.backend.applyBootstrap(it.ips) }
                        },
                        enabled = InviteLinks.parseBootstrap(bootstrap.trim()) != null,
                    ) { Text("Apply") }
                }
            }
            is JoinState.Syncing -> {
                Text("Syncing the network…", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                RendezvousProgressBox()
            }
            JoinState.Idle -> {}
        }
        Spacer(Modifier.height(24.dp))
        // Cancel is shown in every join state, including while connecting and syncing.
        TextButton(onClick = { store.cancelJoin() }) { Text("Cancel") }
    }
}
