package com.brarator.net

/** How a sweep is run: Sweep is the full port sweep; Knock is the targeted alternative. */
enum class SweepMode { Sweep, Knock }
