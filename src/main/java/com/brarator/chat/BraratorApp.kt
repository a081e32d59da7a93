package com.brarator.chat

import android.app.Application
import com.brarator.chat.data.Identity
import com.brarator.chat.data.IdentityStore
import com.brarator.chat.sync.Notifications
import com.brarator.chat.ui.NameMode
import com.brarator.chat.ui.theme.TextScale
import com.brarator.chat.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The application: owns the process-wide scope, the appearance flows the UI reads, the stored
 * identity, and the [AppGraph] once a session has started.
 */
class BraratorApp : Application() {
    /** Lives as long as the process; a failing child does not cancel the others. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Appearance preferences; [SettingsController] pushes the stored values into them. */
    val themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val textScale = MutableStateFlow(TextScale.NORMAL)
    val nameMode = MutableStateFlow(NameMode.FULL)

    val identityStore by lazy { IdentityStore(this) }

    private val _graphFlow = MutableStateFlow<AppGraph?>(null)

    /** Null until [startSession] has built the graph. */
    val graphFlow: StateFlow<AppGraph?> = _graphFlow.asStateFlow()
    val graph: AppGraph? get() = _graphFlow.value

    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
    }

    /**
     * Builds the [AppGraph] for [identity] (opening the backend, so call it off the main thread).
     * A second call keeps the graph already built. A node with no profile row yet gets the
     * identity's, so the networks it creates carry it and its own posts and profile resolve.
     */
    @Synchronized
    fun startSession(identity: Identity) {
        if (_graphFlow.value != null) return
        val graph = AppGraph(this, identity, appScope, themeMode, textScale, nameMode, identityStore)
        if (!graph.backend.hasLocalProfile()) {
            graph.backend.provisionLocalProfile(identity.username, identity.firstName, identity.lastName, identity.avatarFileId)
        }
        _graphFlow.value = graph
    }
}
