package com.brarator.android.fieldtest

/** A router's port-allocation behavior. */
enum class AllocKind { PRESERVED, SEQUENTIAL, RANDOM, UNKNOWN }
