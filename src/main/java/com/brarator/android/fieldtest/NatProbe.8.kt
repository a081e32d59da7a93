/*
 * Holds per-stage counters for a probe run. Atomic counts and volatile flags let several threads
 * record sends, replies and rejections. sendError counts every failed send and keeps a few
 * readable samples of them.
 */
package com.brarator.android.fieldtest

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

object NatProbe {

  /**
   * One stage's counters and reply state.
   */
  private class StageRun(val stage: Char, val startWall: Long) {
    val sent = AtomicLong()
    val sentOk = AtomicLong()
    val sendErrors = AtomicLong()
    val errorSamples = Collections.synchronizedList(ArrayList<String>())
    val replies = AtomicLong()
    val rejected = AtomicLong()
    val rightTokenWrongSource = AtomicLong()
    @Volatile var capReached = false
    @Volatile var aborted: String? = null  // non-null once the stage was aborted
    @Volatile var gotReply = false
    @Volatile var peerHeardViaSide = false
    @Volatile var heardFrom: InetSocketAddress? = null
    @Volatile var heardAt: Long = -1L
    // Our own send counter at the moment the stage's remote was first heard.
    @Volatile var sentWhenHeard: Long = -1L

    fun sendError(e: Exception, to: InetSocketAddress, socket: DatagramSocket) {
      // The count rises before any sample limit applies, so sendErrors keeps the full total after
      // sampling stops.
      sendErrors.incrementAndGet()
      val msg = describe(e)
      // Keeps at most three samples, one per distinct message, each with the destination, the local
      // socket, the time into the stage and the good sends so far.
      synchronized(errorSamples) {
        // The check and the add run under the list's own lock, so two threads cannot both pass the
        // size test and store a fourth sample.
        if (errorSamples.size >= 3) return
        // Each stored sample begins with its message, so a prefix match marks a repeat.
        if (errorSamples.any { it.startsWith(msg) }) return
        errorSamples += "$msg " +
          "(to ${to.address.hostAddress}:${to.port} from ${socket.localSocketAddress}, " +
          "${ReportFormat.seconds(System.currentTimeMillis() - startWall)} into the stage, " +
          "after ${sentOk.get()} good send(s))"
      }
    }
  }
}
