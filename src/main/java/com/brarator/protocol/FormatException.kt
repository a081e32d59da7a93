package com.brarator.protocol

/** Thrown when decoded protocol data is malformed. */
open class FormatException(message: String) : IllegalArgumentException(message)
