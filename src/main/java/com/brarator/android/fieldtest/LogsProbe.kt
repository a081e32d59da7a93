/*
 * Calls awaitRunning with 90 000 ms, records a probe that passes only if the node's recent log
 * (limit 300) is non-empty, then appends the node's and the kit's log lines as report text.
 */
package com.brarator.android.fieldtest

/**
 * Puts the node's and the kit's recent log lines into the report.
 */
internal object LogsProbe {
    fun run(ctx: Ctx) {
        // The node may not be running at this moment; wait for it first.
        Kit.node.awaitRunning(90_000L)
        val node = Kit.node.recentLog(300)
        ctx.probe("logs.node") {
            if (node.isEmpty()) {
                fail("the node process returned no log lines (not running, or just restarted: the log lives in its memory)")
            } else {
                pass("${node.size} lines")
            }
        }
        ctx.text("--- node log (last ${node.size} lines, node process) ---\n${node.joinToString("\n")}")
        val kit = Kit.kitLog()
        ctx.text("--- kit log (${kit.size} lines) ---\n${kit.joinToString("\n")}")
    }
}
