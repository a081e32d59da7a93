package com.brarator.sync

/** A source that can list the IDs it is missing and wants pulled. */
interface IPullSource { fun missing(): List<ByteArray> }
