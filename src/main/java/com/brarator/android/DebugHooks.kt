/*
 * Forwards node lifecycle events to the field-test recorders, wrapping each call in its own
 * runCatching so an exception from one hook neither propagates nor stops the next. Every hook
 * receives the application context rather than the context the caller passed.
 */
package com.brarator.android

import android.content.Context
import com.brarator.android.fieldtest.AppSyncKeeper
import com.brarator.android.fieldtest.PowerTimeline
import com.brarator.android.fieldtest.SoakRecorder

/**
 * Thin bridge giving one stable entry point for the soak/field-test hooks.
 * Every hook runs inside `runCatching` so debug-only forensics never crash
 * the node.
 */
internal object DebugHooks {
    /** Node (re)started in this process: notifies the soak recorder, then
     *  registers the power timeline. */
    fun onNodeStart(context: Context) {
        runCatching { SoakRecorder.onNodeStart(context.applicationContext) }
        runCatching { PowerTimeline.register(context.applicationContext) }
    }

    /** Wake window: forwards the actual and scheduled wall times to the soak
     *  recorder and the AppSync keeper. `runtime` is passed on lazily. */
    fun onWindow(
        context: Context,
        wakeWallMs: Long,
        scheduledWallMs: Long,
        skewMs: Long,
        exact: Boolean,
        runtime: () -> NodeRuntime?,
    ) {
        runCatching {
            SoakRecorder.onWindow(
                context.applicationContext, wakeWallMs, scheduledWallMs, skewMs, exact, runtime
            )
        }
        // Runs even if the soak recorder threw, because each hook has a separate runCatching.
        runCatching { AppSyncKeeper.onWindow(context.applicationContext, wakeWallMs, runtime) }
    }
}
