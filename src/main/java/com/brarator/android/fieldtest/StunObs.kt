package com.brarator.android.fieldtest

/** One STUN exchange: the server asked and the mapped address it reported. */
internal class StunObs(val server: V4Endpoint, val mapped: V4Endpoint)
