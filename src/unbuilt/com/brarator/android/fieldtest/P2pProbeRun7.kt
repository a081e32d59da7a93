/*
 * Forwards each name and outcome, plus the captured set and Ctx, to P2pProbe.rec.
 */
package com.brarator.android.fieldtest

private class P2pProbeRun7(private val recorded: HashSet<String>, private val ctx: Ctx) :
    (String, Outcome) -> Unit {
    override operator fun invoke(n: String, o: Outcome) = P2pProbe.rec(recorded, ctx, n, o)
}
