package com.brarator.chat

import android.content.Context
import android.util.Log
import com.brarator.chat.dag.DagChatBackend
import com.brarator.chat.data.DataStoreUserSettingsStore
import com.brarator.chat.data.Identity
import com.brarator.chat.data.IdentityStore
import com.brarator.chat.sync.NotificationDeriver
import com.brarator.chat.ui.NameMode
import com.brarator.chat.ui.RendezvousProgress
import com.brarator.chat.ui.theme.TextScale
import com.brarator.chat.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * App-level composition root. Holds the long-lived chat backend plus the two surface
 * controllers ([chatStore], [settings]).
 */
class AppGraph(
    context: Context,
    val identity: Identity,
    val scope: CoroutineScope,
    themeFlow: MutableStateFlow<ThemeMode>,
    textScaleFlow: MutableStateFlow<TextScale>,
    nameModeFlow: MutableStateFlow<NameMode>,
    private val identityStore: IdentityStore,
) {
    /** Latest persisted identity; read and written only while holding [identityMutex]. */
    private var latestIdentity: Identity = identity
    private val identityMutex = kotlinx.coroutines.sync.Mutex()

    val backend = DagChatBackend(
        context = context.applicationContext,
        status = { line ->
            // Mirror net log lines to logcat; "[Step] " lines also feed the
            // rendezvous progress display with the prefix stripped.
            Log.i("BraratorNet", line)
            if (line.startsWith("[Step] ")) {
                RendezvousProgress.report(line.removePrefix("[Step] "))
            }
        },
    )


    /**
     * Read once at construction; the settings, chat store and notification deriver are all bound
     * to this id.
     */
    val userId = backend.currentUserId
    val settingsStore = DataStoreUserSettingsStore(context.applicationContext, scope)
    val settings = SettingsController(settingsStore, userId, themeFlow, textScaleFlow, nameModeFlow)
    /**
     * Coil.setImageLoader replaces the process-wide default loader, so every later Coil request
     * goes through this backend's file store.
     */
    init {
        // Route Coil image loading through the backend's file store.
        coil.Coil.setImageLoader(com.brarator.chat.media.buildPeImageLoader(context.applicationContext, backend.fileStore))
    }
    /**
     * The init block below uses chatStore inside its callback, so it must stay after this
     * declaration; Kotlin runs property initializers and init blocks in the order they are
     * written.
     */
    val chatStore = ChatStore(
        chat = backend.chat,
        slashCommandService = backend.slashCommands,
        fileStore = backend.fileStore,
        currentUserId = userId,
        scope = scope,
        backend = backend,
    )

    init {
        // Tell the chat store once an invite handshake has succeeded.
        backend.setOnInviteConsumed {
            chatStore.joinHandshakeSucceeded()
        }
        // Persist a profile assigned by the backend into the stored Identity.
        backend.setOnProfileAssigned { u, f, l ->
            scope.launch {
                identityMutex.withLock {
                    val next = latestIdentity.copy(username = u, firstName = f, lastName = l)
                    latestIdentity = next
                    identityStore.save(next)
                }
            }
        }
        val notificationDeriver = NotificationDeriver(
            repo = backend.repository,
            settingsStore = settingsStore,
            me = userId,
            startCursor = backend.notifier.current,
        )
        // Re-derive notifications on every notifier change.
        scope.launch {
            // collect does not return until the flow completes, so it needs its own coroutine;
            // each change is handled only after the previous deriveOnce finishes.
            backend.notifier.changes.collect {
                notificationDeriver.deriveOnce()
            }
        }
        // Preload the stored settings for this user, then refresh the controller.
        scope.launch { settingsStore.preload(userId); settings.reload() }
    }

    /**
     * Wraps chatStore.updateProfile and persists the same first/last name +
     * avatarFileId into [Identity].
     */
    fun updateLocalProfile(firstName: String, lastName: String, avatarFileId: String?) {
        chatStore.updateProfile(firstName, lastName, avatarFileId)
        // The save runs asynchronously, so this function returns before the identity is written.
        scope.launch {
            identityMutex.withLock {
                val next = latestIdentity.copy(
                    firstName = firstName.trim(),
                    lastName = lastName.trim(),
                    avatarFileId = avatarFileId,
                )
                latestIdentity = next
                identityStore.save(next)
            }
        }
    }
}
