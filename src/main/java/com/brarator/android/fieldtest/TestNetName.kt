/*
 * Builds a pair name that comes out the same whichever order the two ids are given in, and a
 * username for a single id.
 */
package com.brarator.android.fieldtest

/** Names derived from validated test ids. */
object TestNetName {
    const val PREFIX = "fieldtest-"
    fun of(a: String, b: String): String {
        require(Roles.isValid(a) && Roles.isValid(b))
        return if (a < b) "$PREFIX$a-$b" else "$PREFIX$b-$a"
    }
    fun username(testId: String): String {
        require(Roles.isValid(testId))
        return "ft-$testId"
    }
}
