package com.brarator.protocol

/**
 * UnresolvedHintException
 *
 * Thrown during decode when a 3-byte sender or network hint can't be resolved.
 */
class UnresolvedHintException(val which: String) : FormatException("unresolved $which hint")
