package com.brarator.dag

/** Thrown when something a referenced object depends on is not present yet. */
open class MissingDependencyException(message: String) : Exception(message)
