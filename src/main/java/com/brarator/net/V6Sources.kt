package com.brarator.net

import java.io.File
import java.net.Inet6Address
import java.net.InetAddress

/** Picks the local v6 addresses to advertise and to bind. */
object V6Sources {
  const val FlagTemporary = 0x01
  const val FlagDadFailed = 0x08
  const val FlagDeprecated = 0x20
  const val FlagTentative = 0x40

  /** Cap on the addresses returned by [bindable]. */
  const val MaxBound = 8

  fun isGlobal(address: InetAddress): Boolean = Stun.isGlobalV6(address)

  /** RFC 4193 unique-local, fc00::/7. */
  fun isUniqueLocal(address: InetAddress): Boolean =
    address is Inet6Address && address.address[0].toInt() and 0xFE == 0xFC
  private fun usable(local: V6Local): Boolean = local.flags and (FlagDadFailed or FlagTentative) == 0

  /**
   * Global addresses to advertise: the stable ones if there are any, else the non-deprecated
   * ones, else all of them.
   */
  fun advertised(locals: Iterable<V6Local>): List<InetAddress> {
    val global = locals.filter { V6Sources.isGlobal(it.address) && usable(it) }
    val stable = global.filter { it.flags and (FlagTemporary or FlagDeprecated) == 0 }.map { it.address }
    if (stable.isNotEmpty()) return distinct(stable)

    // Then fall back to non-deprecated temporaries, then to any global address.
    val fallback = global.filter { it.flags and FlagDeprecated == 0 }.map { it.address }
    return distinct(fallback.ifEmpty { global.map { it.address } })
  }

  /**
   * The bind list: advertised addresses first, then non-deprecated unique-local and global ones,
   * then the rest, capped at [MaxBound].
   */
  fun bindable(locals: Iterable<V6Local>): List<InetAddress> {
    val all = locals.filter {
      (isGlobal(it.address) || isUniqueLocal(it.address)) && usable(it)
    }
    val binds = ArrayList<InetAddress>(advertised(all))
    binds.addAll(
      all.filter { isUniqueLocal(it.address) && it.flags and FlagDeprecated == 0 }.map { it.address }
    )

    binds.addAll(
      all.filter { isGlobal(it.address) && it.flags and FlagDeprecated == 0 }.map { it.address }
    )

    binds.addAll(all.map { it.address })
    return distinct(binds).take(MaxBound)
  }

  fun key(address: InetAddress): String = EndpointRegistry.stripScope(DotNetIp.format(address))

  private fun distinct(a: List<InetAddress>): List<InetAddress> {
    val out = ArrayList<InetAddress>()
    val seen = HashSet<String>()
    for (address in a) if (seen.add(key(address))) out.add(address)
    return out
  }

  /**
   * /proc/net/if_inet6 → address key → OR'd flags. Each line starts with the 32-hex-digit
   * address; the fifth field holds the flags in hex.
   */
  fun parseProcIfInet6(text: String): Map<String, Int> {
    val out = LinkedHashMap<String, Int>()
    for (line in text.split('\n')) {
      val f = line.split(' ').filter { it.isNotEmpty() }
      if (f.size < 6 || f[0].length != 32) continue
      val bytes = ByteArray(16)
      var ok = true
      for (i in 0 until 16) {
        val hi = Character.digit(f[0][i * 2], 16)
        val lo = Character.digit(f[0][i * 2 + 1], 16)
        if (hi < 0 || lo < 0) {
          ok = false; break
        }
        bytes[i] = ((hi shl 4) or lo).toByte()
      }
      val flags = f[4].toIntOrNull(16) ?: continue
      if (!ok || flags < 0) continue
      val address = InetAddress.getByAddress(bytes)
      val ip = key(address)
      out[ip] = (out[ip] ?: 0) or flags
    }
    return out
  }

  /** Kernel flags by address key; empty when /proc/net/if_inet6 is unavailable or unreadable. */
  fun readKernelFlags(): Map<String, Int> = try {
    val f = java.io.File("/proc/net/if_inet6")
    if (isLinux && f.exists()) parseProcIfInet6(f.readText()) else LinkedHashMap()
  } catch (e: Exception) { LinkedHashMap() }
}
