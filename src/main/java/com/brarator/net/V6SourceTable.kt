package com.brarator.net

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Remembers which local v6 address each peer was last heard on, so that replies to that peer
 * can leave from the same source address.
 */
class V6SourceTable {
  private class Entry(var local: String?, var authenticated: Boolean, var at: Long)

  private val gate = Any()
  private val entries = LinkedHashMap<String, Entry>()

  val count get() = synchronized(gate) { entries.size }

  fun noteHello(peer: String, local: String?, nowMs: Long) = note(peer, local, false, nowMs)

  fun noteAuthenticated(peer: String, local: String?, nowMs: Long) = note(peer, local, true, nowMs)

  private var prunedAt = Long.MIN_VALUE / 2

  /**
   * At capacity, an authenticated peer evicts an unauthenticated entry (oldest first), else the
   * oldest one; a hello only gets in after stale hellos were pruned, at most once per
   * [PruneEveryMs]. An authenticated entry is not overwritten by a later hello.
   */
  private fun note(peer: String, local: String?, authenticated: Boolean, nowMs: Long) {
    synchronized(gate) {
      val existing = entries[peer]
      when {
        existing == null -> {
          if (entries.size >= MaxEntries)
            if (authenticated) {
              val eldest = entries.entries.minWith(
                compareBy({ it.value.authenticated }, { it.value.at })
              )
              entries.remove(eldest.key)
            } else {
              if (nowMs - prunedAt < PruneEveryMs && nowMs >= prunedAt) return
              prunedAt = nowMs
              entries.entries.removeIf {
                !it.value.authenticated && nowMs - it.value.at >= StaleHelloMs
              }
              if (entries.size >= MaxEntries) return
            }
          entries[peer] = Entry(local, authenticated, nowMs)
        }
        !existing.authenticated || authenticated -> {
          existing.local = local
          existing.authenticated = existing.authenticated || authenticated
          existing.at = nowMs
        }
      }
    }
  }

  /** Local address [peer] was last heard on, if known. */
  fun lastHeardOn(peer: String): String? = synchronized(gate) { entries[peer]?.local }

  /**
   * Source address for [target]: the one the peer was last heard on, if still bound (or null if
   * none was recorded), else [preferred] when the target is global and [preferred] is bound. Null
   * for non-v6, link-local and multicast targets.
   */
  fun choose(
    target: InetSocketAddress,
    bound: Collection<String>,
    preferred: String?
  ): String? {
    val address = target.address as? Inet6Address ?: return null
    if (address.isLinkLocalAddress || address.isMulticastAddress) return null
    val peer = "[${EndpointRegistry.stripScope(DotNetIp.format(address))}]:${target.port}"
    synchronized(gate) {
      entries[peer]?.let {
        val local = it.local
        if (local == null || local in bound) return local
      }
    }
    if (preferred != null && Stun.isGlobalV6(address) && preferred in bound) return preferred
    return null
  }

  companion object {
    /** Cap on remembered peers. */
    const val MaxEntries = 4096

    /** Age after which an unauthenticated entry may be pruned. */
    private const val StaleHelloMs = 60_000L
    private const val PruneEveryMs = 10_000L
  }
}
