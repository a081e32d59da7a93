/*
 * The node of this process: a NodeHost in the app's files directory, started, attached to the
 * Android network callbacks, with the in-process web API over it. NodeService creates it on its
 * starter thread and keeps it on BraratorApplication.runtime; close stops the API, then the node.
 */
package com.brarator.android

import android.content.Context
import android.os.Build
import com.brarator.app.NodeHost
import com.brarator.platform.ApiHandler
import com.brarator.protocol.Log
import java.io.Closeable
import java.io.File
import java.util.Locale

/**
 * A running node ([host]) and the API handler ([api]) that the UI bridge, [DebugApi] and bound
 * clients ([NodeApiBinder]) reach it through.
 */
class NodeRuntime private constructor(
    val host: NodeHost,
    val api: ApiHandler,
) : AutoCloseable {

    override fun close() {
        // The API first, so no request reaches a node that is shutting down.
        runCatching { (api as? Closeable)?.close() }
        host.close()
    }

    companion object {
        /** Data directory of the node under the app's private files. */
        private const val DIRECTORY = "node"

        /**
         * Opens the node in `filesDir/node`, starts its transports and loops, attaches
         * [networks] to it and builds the API. A failure closes what was opened and rethrows.
         */
        fun start(context: Context, networks: AndroidNetwork): NodeRuntime {
            val directory = File(context.filesDir, DIRECTORY)
            val log: (String) -> Unit = { line -> Log.log(line) }
            // The identity is created on first start; the device model names it until the user
            // edits the profile, in the form the username rule accepts ("Pixel 7" -> "pixel-7").
            val host = NodeHost(directory, username(Build.MODEL), "", "", log)
            try {
                host.start()
                networks.attach(host)
                return NodeRuntime(host, WebApiFactory.create(directory, host, log))
            } catch (e: Exception) {
                networks.detach()
                host.close()
                throw e
            }
        }

        private fun username(model: String?): String =
            (model ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9._-]+"), "-")
                .trimStart('.', '_', '-').take(32).ifEmpty { "android" }
    }
}
