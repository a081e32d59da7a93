package com.brarator.protocol.json

/** JSON processing error. */
class JsonException(message: String) : RuntimeException(message)
