package com.brarator.app

/** A member hash plus that member's permission flags. */
public class MemberPerms(
    public val hash: ByteArray,
    public val perms: Int,
)
