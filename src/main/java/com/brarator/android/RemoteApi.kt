/*
 * Forwards API requests to a bound service in another process and returns what it answers. handle
 * waits for the binder, then sends the method, path, query and headers as JSON. The request body
 * goes through one pipe, and the response body comes back through a second. bind must be called
 * first: onServiceConnected sets the shared remote field under lock and wakes callers waiting in
 * awaitRemote. Until the service connects, or when a remote call fails with RemoteException,
 * callers get a 503.
 */
package com.brarator.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import java.io.IOException
import org.json.JSONObject

// ApiHandler backed across a process boundary: fds carry the bytes, JSON
// carries the request/response shape.
class RemoteApi(private val context: Context) : ApiHandler {
    /**
     * Guards the wait/notify handshake between awaitRemote and onServiceConnected.
     */
    private val lock = Object()

    @Volatile
    private var remote: INodeApi? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            synchronized(lock) {
                // notifyAll wakes every handle call blocked in awaitRemote, not just one, so all
                // of them see the new binder.
                remote = INodeApi.Stub.asInterface(service)
                lock.notifyAll()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
        }
    }

    fun bind() {
        val intent = Intent(context, NodeService::class.java)
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        // unbindService throws when the connection isn't bound, so that failure is ignored and
        // remote is still cleared.
        runCatching { context.unbindService(connection) }
        remote = null
    }

    override fun handle(request: ApiRequest): ApiResponse {
        // A null here means the service didn't connect within BIND_WAIT_MS, and the caller gets a
        // 503 it can retry.
        val node = awaitRemote()
            ?: return ApiResponse(503, headers = mapOf("content-type" to "text/plain"), body = "starting".toByteArray())

        // createPipe returns [read, write]: the remote reads reqIn[0] and writes respOut[1], while
        // this process writes reqIn[1] and reads respOut[0].
        val reqIn = ParcelFileDescriptor.createPipe()
        val respOut = ParcelFileDescriptor.createPipe()

        // Stream the request body to the engine process on a separate thread,
        // so writing doesn't block the call below.
        Thread({
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(reqIn[1]).use { it.write(request.body) }
            } catch (e: IOException) {
                // The reading side may already be closed; nothing more to send.
            }
        }, "ui-api-body").apply { isDaemon = true }.start()

        val meta = JSONObject()
            .put("method", request.method)
            .put("path", request.path)
            .put("query", request.query)
            .put("headers", JSONObject(request.headers as Map<*, *>))

        return try {
            val responseJson = node.handle(meta.toString(), reqIn[0], respOut[1])
            val ok = JSONObject(responseJson)
            // The local copies of the ends handed to the remote are closed, so reading respOut[0]
            // reaches end-of-file once the remote finishes writing.
            reqIn[0].close()
            respOut[1].close()

            val outHeaders = mutableMapOf<String, String>()
            val headersJson = ok.optJSONObject("headers") ?: JSONObject()
            for (key in headersJson.keys()) outHeaders[key] = headersJson.getString(key)

            // The response read end is owned by the returned stream, so closing that stream closes
            // the pipe.
            ApiResponse(
                status = ok.getInt("status"),
                headers = outHeaders,
                stream = ParcelFileDescriptor.AutoCloseInputStream(respOut[0]),
            )
        } catch (e: RemoteException) {
            // All four ends are closed, so a body thread still writing gets an IOException, which
            // it ignores.
            closeAll(reqIn, respOut)
            ApiResponse(503, headers = mapOf("content-type" to "text/plain"), body = "node restarting".toByteArray())
        } catch (e: Exception) {
            closeAll(reqIn, respOut)
            ApiResponse(500)
        }
    }

    /**
     * Waits at most once, for BIND_WAIT_MS (10 seconds), and returns whatever remote holds
     * afterward, possibly still null.
     */
    private fun awaitRemote(): INodeApi? = synchronized(lock) {
        if (remote == null) lock.wait(BIND_WAIT_MS)
        remote
    }

    private fun closeAll(vararg pairs: Array<ParcelFileDescriptor>) {
        for (pair in pairs) for (fd in pair) runCatching { fd.close() }
    }

    private companion object {
        const val BIND_WAIT_MS = 10_000L
    }
}
