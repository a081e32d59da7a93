/*
 * Defines single-bit channel permissions and combined masks, so a permission is held when perms
 * and its flag is nonzero.
 */
package com.brarator.dag

/** Channel permission bits. */
object ChannelPerm {
    const val Post = 1 shl 0
    const val PostInThread = 1 shl 1
    const val CreateThread = 1 shl 2
    const val Moderate = 1 shl 3
    const val ManageUsers = 1 shl 4
    const val ManageInfo = 1 shl 5
    const val DeleteArchive = 1 shl 6
    /**
     * Authority is 8 + 16 + 32 + 64 = 120, covering bits 3 to 6.
     */
    const val Authority = Moderate or ManageUsers or ManageInfo or DeleteArchive
    const val Owner = 1 shl 7
    const val React = 1 shl 8

    /**
     * Member is 1 + 2 + 4 + 256 = 263, and ConversationMember adds Moderate to give 271.
     */
    const val Member = Post or PostInThread or CreateThread or React
    const val ConversationMember = Member or Moderate
    /**
     * All sets bits 0 through 8, giving 511, and or-ing in Authority again changes nothing.
     */
    const val All = Post or PostInThread or CreateThread or Moderate or ManageUsers or
        ManageInfo or DeleteArchive or Authority or Owner or React
}
