package com.brarator.dag

// A scope id paired with its held keys.
class ScopeKeys(val scopeId: ByteArray, val keys: List<Pair<ByteArray, Long>>)
