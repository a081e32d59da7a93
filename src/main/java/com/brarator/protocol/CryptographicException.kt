package com.brarator.protocol

/** Raised when a cryptographic operation fails. */
class CryptographicException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
