package com.brarator.chat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.id.Uuid
import com.brarator.chat.data.Identity
import com.brarator.chat.dag.DagChatBackend
import com.brarator.chat.dag.InviteLinks
import com.brarator.chat.sync.SyncService
import com.brarator.chat.ui.ChatScreen
import com.brarator.chat.ui.JoinNetworkFullScreen
import com.brarator.chat.ui.NetworkOnboardingScreen
import com.brarator.chat.ui.LocalNameMode
import com.brarator.chat.ui.theme.BraratorTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    // Holds the most-recent incoming Intent so a Compose LaunchedEffect can
    // react to both the initial launch intent and any subsequent onNewIntent
    // calls. We never set it back to null.
    private val _intentFlow = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        _intentFlow.value = intent

        // The whole UI reads/writes through the application graph; the
        // app-level flow lets the composition react when the graph arrives.
        val app = application as BraratorApp

        setContent {
            // Appearance prefs come straight from the app's observable flows
            // so Settings + the persisted store drive the theme live.
            val themeMode by app.themeMode.collectAsStateWithLifecycle()
            val textScale by app.textScale.collectAsStateWithLifecycle()
            val nameMode by app.nameMode.collectAsStateWithLifecycle()
            BraratorTheme(mode = themeMode, textScale = textScale) {
                CompositionLocalProvider(LocalNameMode provides nameMode) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        // Push the composer up above the keyboard so it never
                        // gets hidden behind it.
                        .imePadding(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    val graph by app.graphFlow.collectAsStateWithLifecycle()
                    val intent by _intentFlow.collectAsStateWithLifecycle()

                    // Drive a recomposition once the async first-run identity
                    // check completes.
                    var checkedIdentity by remember { mutableStateOf(false) }

                    // Notification permission (Android 13+). Requested once
                    // so the foreground daemon's ongoing notification can be
                    // shown; the result is ignored here.
                    val notifPermission = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestPermission(),
                    ) { }
                    LaunchedEffect(Unit) {
                        if (Build.VERSION.SDK_INT >= 33) {
                            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }

                    // Hardware + location permissions needed for BLE
                    // scanning/advertising and NAN.
                    val hwPermission = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions(),
                    ) { result ->
                        if (result.values.all { it }) {
                            // Permissions now granted — re-enable the
                            // adapters that were skipped at startup.
                            app.graph?.backend?.enableBluetoothIfPermitted()
                            app.graph?.backend?.enableNanIfPermitted()
                        }
                    }
                    LaunchedEffect(Unit) {
                        // First-run identity check: with no graph yet, load the
                        // stored identity (creating and saving a fresh one on
                        // first run), then start the session off the main thread.
                        if (app.graph == null) {
                            val ident = app.identityStore.load() ?: run {
                                val fresh = Identity(
                                    id = Uuid.v7Random(),
                                    username = "NewUser",
                                )
                                app.identityStore.save(fresh)
                                fresh
                            }
                            withContext(Dispatchers.IO) {
                                app.startSession(ident)
                            }
                            // The session exists now: run SyncService, as onStart does on later starts.
                            startService(Intent(this@MainActivity, SyncService::class.java))
                        }
                        checkedIdentity = true
                    }

                    val current = graph

                    // Pre-request hardware + location permissions when a graph exists,
                    // then handle the current intent's links, extras and shares.
                    LaunchedEffect(current, intent) {
                        if (current != null && !DagChatBackend.hasHardwarePermissions(this@MainActivity)) {
                            hwPermission.launch(DagChatBackend.hardwarePermissions())
                        }

                        // Share intents: stash text / URIs so the compose box
                        // can attach them once a channel is selected.
                        val i = intent ?: return@LaunchedEffect
                        current?.let { g ->
                            // An invite link starts a join; a bootstrap link
                            // applies its addresses to the backend.
                            val data = i.data
                            if (data != null) {
                                if (InviteLinks.parseInvite(data.toString()) != null) {
                                    g.chatStore.startJoin(data.toString())
                                    // Reset the intent data so the same link
                                    // isn't processed again.
                                    i.data = null
                                } else if (InviteLinks.parseBootstrap(data.toString()) != null) {
                                    val cfg = InviteLinks.parseBootstrap(data.toString())!!
                                    g.backend.applyBootstrap(cfg.ips)
                                    i.data = null
                                }
                            }

                            // Open the channel named by the "channelId" extra.
                            i.getStringExtra("channelId")?.let { cid ->
                                g.chatStore.setChannel(Id.parse(cid))
                                g.chatStore.closeRhs()
                                // Clear the intent extra so the channel isn't
                                // re-set from a stale intent.
                                i.removeExtra("channelId")
                            }

                            if (i.action == Intent.ACTION_SEND && i.type == "text/plain") {
                                val text = i.getStringExtra(Intent.EXTRA_TEXT)
                                if (text != null) {
                                    g.chatStore.setPendingShare(text)
                                    // Clear so it isn't stashed again.
                                    i.removeExtra(Intent.EXTRA_TEXT)
                                }
                            }
                            // ACTION_SEND carries a single EXTRA_STREAM URI;
                            // ACTION_SEND_MULTIPLE carries a list. Stash the
                            // URI strings so the compose box can attach them.
                            val sharedUris: List<String> = when (i.action) {
                                Intent.ACTION_SEND -> {
                                    i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                                        ?.let { listOf(it.toString()) }
                                        ?: emptyList()
                                }
                                Intent.ACTION_SEND_MULTIPLE -> {
                                    i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                                        ?.map { it.toString() }
                                        ?: emptyList()
                                }
                                else -> emptyList()
                            }
                            if (sharedUris.isNotEmpty()) {
                                g.chatStore.setPendingShareUris(sharedUris)
                                i.removeExtra(Intent.EXTRA_STREAM)
                            }
                        }
                    }

                    // A join in progress takes the whole screen; otherwise show
                    // chat when a network is active, or the onboarding flow.
                    if (current != null) {
                        val state by current.chatStore.state.collectAsStateWithLifecycle()
                        // Recompute hasNetwork whenever the backend signals a change.
                        val ticks by current.backend.notifier.changes.collectAsStateWithLifecycle(
                            initialValue = 0L,
                        )
                        val hasNetwork = remember(ticks) { current.backend.activeNetwork != null }

                        if (state.joinState != JoinState.Idle) {
                            JoinNetworkFullScreen(state, current.chatStore, current)
                        } else if (hasNetwork) {
                            ChatScreen(graph = current)
                        } else {
                            NetworkOnboardingScreen(
                                graph = current,
                                onReady = { },
                            )
                        }
                    } else if (!checkedIdentity) {
                        // Identity check still running.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Identity checked; waiting for the graph.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Once a graph exists, run SyncService so its foreground
        // notification shows. With no graph yet nothing starts here.
        val app = application as BraratorApp
        if (app.graph != null) {
            startService(Intent(this, SyncService::class.java))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stash on the existing activity rather than rebuilding the UI.
        setIntent(intent)
        _intentFlow.value = intent
    }
}
