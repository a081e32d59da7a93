/*
 * The composition root of the in-process API. The constructor builds every part once, in
 * dependency order: the local UI store, the change notifier seeded from (and written back to) that
 * store, presence over the host's transport, the mirror of the node's chat database, the chat
 * service, the presence sweeper, the stores, and the controllers, each registering its routes on
 * one Router. handle runs the caller guard first, then routes the request; every response leaves
 * with the guard's security headers. close stops the parts this object started.
 */
package com.brarator.web

import com.brarator.app.NodeHost
import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import com.brarator.web.brarator.BraratorFileStore
import com.brarator.web.brarator.BraratorPresence
import com.brarator.web.brarator.Ids
import com.brarator.web.brarator.LocalGuard
import com.brarator.web.brarator.LocalSettingsStore
import com.brarator.web.brarator.LocalUiStore
import com.brarator.web.brarator.LocalUserAccessor
import com.brarator.web.brarator.Mirror
import com.brarator.web.controllers.AccountController
import com.brarator.web.controllers.AuthController
import com.brarator.web.controllers.ChannelsController
import com.brarator.web.controllers.CommandsController
import com.brarator.web.controllers.DevicesController
import com.brarator.web.controllers.DirectController
import com.brarator.web.controllers.FilesController
import com.brarator.web.controllers.JoinController
import com.brarator.web.controllers.NetworksController
import com.brarator.web.controllers.NotificationsController
import com.brarator.web.controllers.PeersController
import com.brarator.web.controllers.PostsController
import com.brarator.web.controllers.PresenceController
import com.brarator.web.controllers.SearchController
import com.brarator.web.controllers.SettingsController
import com.brarator.web.controllers.SyncController
import com.brarator.web.controllers.UsersController
import com.brarator.web.inmemory.InMemoryChangeNotifier
import com.brarator.web.inmemory.InMemorySlashCommandService
import com.brarator.web.inmemory.PresenceSweeper
import java.io.Closeable
import java.io.File

/**
 * The API over one running node. [dataDirectory] holds the local UI state file; [caller] guards
 * every request and supplies the security headers; [fetchPolicy] limits the server-side URL fetch.
 */
class WebApi(
    dataDirectory: File,
    host: NodeHost,
    private val log: (String) -> Unit,
    private val caller: LocalGuard,
    fetchPolicy: FetchPolicy = FetchPolicy.PublicOnly,
) : ApiHandler, Closeable {

    private val router: Router = Router()

    /** Read marks, saved and followed posts, notifications and settings of this device. */
    private val store: LocalUiStore = LocalUiStore(File(dataDirectory, "ui-state.json").path)

    /** Seqs continue from the last one the store saved, and the store saves the current one. */
    private val notifier: InMemoryChangeNotifier = InMemoryChangeNotifier(store.read { it.seq }).also { n -> store.seqSource = { n.current } }

    private val presence: BraratorPresence = BraratorPresence(
        host.hub,
        { Ids.of(host.node.myPersonHash) },
        { mirror.getUsers().map { it.id } },
        { host.node.receiptsHeard() },
        { host.node.personOfDevice(it) },
    )

    private val mirror: Mirror = Mirror(host.node, notifier, store, presence, log)

    private val chat: ChatService = ChatService(mirror, notifier, presence, host.node)

    private val sweeper: PresenceSweeper = PresenceSweeper(presence, notifier, log).also { it.start() }

    init {
        val user = LocalUserAccessor(mirror)
        val files = BraratorFileStore(host.node, mirror)
        val settings = LocalSettingsStore(store)
        val commands = InMemorySlashCommandService()
        listOf(
            AccountController(user, chat, host.node, host.hub),
            AuthController(user, mirror),
            ChannelsController(user, chat),
            CommandsController(user, commands),
            DevicesController(user, host.node, host.join, mirror),
            DirectController(user, chat),
            FilesController(user, files, fetchPolicy),
            JoinController(user, host.join, mirror, host.hub),
            NetworksController(user, host.node, mirror, host.join),
            NotificationsController(user, chat, mirror),
            PeersController(user, host.hub),
            PostsController(user, chat),
            PresenceController(user, chat),
            SearchController(user, chat),
            SettingsController(user, settings),
            SyncController(user, chat),
            UsersController(user, mirror),
        ).forEach { it.register(router) }
    }

    override fun handle(request: ApiRequest): ApiResponse =
        withSecurityHeaders(request.path, dispatch(request))

    private fun dispatch(request: ApiRequest): ApiResponse {
        // The guard's refusal (400 for a foreign Host, 403 for a cross-site write) is the answer.
        caller.check(request.method) { Http.header(request, it) }?.let { return Http.empty(it) }
        return when (val match = router.match(request.method, request.path)) {
            is Router.Match.Found -> try {
                match.endpoint.handler(Call(request, match.values))
            } catch (e: ResponseException) {
                e.response
            } catch (e: Exception) {
                log("[UI] ${request.method} ${request.path} failed: ${e.message}")
                Http.empty(500)
            }
            is Router.Match.MethodNotAllowed -> Http.empty(405, mapOf("Allow" to match.allow))
            Router.Match.NotFound, Router.Match.Fallback -> Http.empty(404)
        }
    }

    /** Adds the guard's headers that the response doesn't already set itself. */
    private fun withSecurityHeaders(path: String, response: ApiResponse): ApiResponse {
        val headers = LinkedHashMap(response.headers)
        for ((name, value) in caller.securityHeaders(path)) {
            if (headers.keys.none { it.equals(name, ignoreCase = true) }) headers[name] = value
        }
        return ApiResponse(response.status, headers, response.body, response.stream, response.contentLength)
    }

    /** Stops the sweeper and the mirror's polling, releases waiting syncs, then saves the store. */
    override fun close() {
        sweeper.close()
        mirror.close()
        notifier.close()
        store.close()
    }
}
