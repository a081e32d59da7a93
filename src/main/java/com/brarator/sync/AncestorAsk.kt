package com.brarator.sync

/** A bounded walk toward ancestors the local node is missing. */
class AncestorAsk(val max: Int, val stop: List<ByteArray>)
