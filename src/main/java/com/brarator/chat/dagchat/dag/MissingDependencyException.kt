/*
 * An exception type that carries only a message, with no extra fields or behavior.
 */
package com.brarator.chat.dagchat.dag

class MissingDependencyException(message: String) : Exception(message)
