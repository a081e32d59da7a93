/*
 * Report entry kinds: a named fact, a named outcome, or free text.
 */
package com.brarator.android.fieldtest

sealed class Entry {
    class Fact(val name: String, val value: String) : Entry()
    class Result(val name: String, val outcome: Outcome) : Entry()
    class Text(val text: String) : Entry()
}
