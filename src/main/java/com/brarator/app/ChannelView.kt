package com.brarator.app

/** One channel row: its id, network id, display name, type and whether we have access. */
public class ChannelView(
    public val id: ByteArray,
    /** Co-channel partitioning key. */
    public val networkId: ByteArray,
    public val displayName: String,
    public val type: Int,
    public val hasAccess: Boolean,
)
