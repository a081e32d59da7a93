package com.brarator.dag

import com.brarator.protocol.short6

/** Thrown when a referenced key or file blob is not present yet. */
class MissingBlobException(val hash: ByteArray, val kind: Int) :
    MissingDependencyException("missing key blob ${short6(hash)}")
