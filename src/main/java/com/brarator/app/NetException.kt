/*
 * A RuntimeException that carries only a message, with no cause.
 */
package com.brarator.app

public class NetException(message: String) : RuntimeException(message)
