package com.brarator.android.fieldtest

/**
 * One received capture of a post.
 */
class Sighting(
    val postId: String,
    val seq: Long,
    val sentWallMs: Long,    // the sender's clock
    val seenWallMs: Long,    // the receiver's clock
    val createSeq: Long,
)
