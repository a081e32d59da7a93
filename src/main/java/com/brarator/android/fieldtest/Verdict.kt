package com.brarator.android.fieldtest

/** A verdict: its kind and one line of plain text for the report. */
internal class Verdict<K>(val kind: K, val text: String)
