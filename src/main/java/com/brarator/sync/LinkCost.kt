/*
 * Ranks how costly a peer's link is, as returned by ITreeHost.linkCostOf.
 */
package com.brarator.sync

/** How costly a peer's link is. */
enum class LinkCost {
    Free,
    Cheap,
    Slow,
    Precious,
    SlowPrecious;
}
