package com.brarator.android

/**
 * The separator is chosen per group from the ones the current Android build accepts. The
 * order starts at the confirmed separator, or at the first one if none is confirmed, and
 * keeps only the separators after it whose group name this build accepts.
 */
object WifiDirectNames {
    fun order(confirmed: Int?, groupId: ByteArray): List<Int> {
        val start = confirmed?.takeIf { it in WifiDirectCodes.Separators.indices } ?: 0
        return (start until WifiDirectCodes.Separators.size).filter {
            WifiDirectCodes.androidAcceptsName(
                WifiDirectCodes.groupName(groupId, WifiDirectCodes.Separators[it])
            )
        }
    }

    // The separator last used becomes the confirmed one.
    fun remember(confirmed: Int?, used: Int): Int = used

    // Parsed from one decimal digit by exact ASCII. Unicode digits are not accepted.
    fun parse(text: String?): Int? {
        val value = text?.trim() ?: return null
        if (value.length != 1) return null
        val digit = value[0] - '0'
        return digit.takeIf { it in WifiDirectCodes.Separators.indices }
    }
}
