package com.brarator.dag

import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Runs submitted work in order on one daemon worker thread.
class SerialExecutor : Closeable {
    private val queue = LinkedBlockingQueue<Runnable>()
    @Volatile private var completed = false
    private val thread = Thread { run0() }.apply { isDaemon = true; name = "dag-serial" }

    init {
        thread.start()
    }

    private fun run0() {
        while (!completed || queue.isNotEmpty()) {
            val work = try {
                queue.poll(200, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                return
            }
            try {
                // A thrown body faults only its own submitter.
                work?.run()
            } catch (_: Throwable) {
            }
        }
    }

    // Runs `work` on the worker thread and returns its result, rethrowing the thrown exception at the submitter. Re-entrant calls execute inline to avoid self-deadlock.
    fun <T> submit(work: () -> T): T {
        if (Thread.currentThread() === thread) return work()
        val result = CompletableFuture<T>()
        synchronized(queue) {
            if (completed) throw IllegalStateException("The collection has been marked as complete with regards to additions.")
            queue.add(Runnable {
                try {
                    result.complete(work())
                } catch (t: Throwable) {
                    result.completeExceptionally(t)
                }
            })
        }
        try {
            return result.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    // The same for a Callable.
    fun <T> submit(work: java.util.concurrent.Callable<T>): T = submit { work.call() }

    override fun close() {
        synchronized(queue) { completed = true }
    }
}
