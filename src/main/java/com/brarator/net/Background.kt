package com.brarator.net

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

// App-wide pool for off-UI-thread dispatch.
// Threads are daemons so an outstanding task can't keep the process alive past app exit.
// Unbounded cached pool.
object Background {
    private val counter = AtomicInteger(0)
    val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r).apply { isDaemon = true; name = "net-task-${counter.incrementAndGet()}" }
    }

    // Submit `block` to the pool. Swallow exceptions so a single failed dispatch can't take the pool down with it - callers that need
    // visibility should wrap their own work in try/catch.
    fun run(block: () -> Unit) {
        pool.execute { try { block() } catch (_: Throwable) {} }
    }
}
