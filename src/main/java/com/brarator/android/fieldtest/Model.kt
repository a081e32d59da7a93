/*
 * Factories build each kind of Outcome with its Status, and describe turns a throwable into one
 * report line that fail attaches when given an error.
 */
package com.brarator.android.fieldtest

internal fun pass(detail: String = "") = Outcome(Status.PASS, detail)
/**
 * An error adds a third field: class name, message, and the cause's class and message when the
 * cause is a different object.
 */
internal fun fail(detail: String, error: Throwable? = null) = Outcome(Status.FAIL, detail, error?.let { describe(it) })
internal fun unsupported(detail: String) = Outcome(Status.UNSUPPORTED, detail)
internal fun denied(detail: String) = Outcome(Status.DENIED, detail)
internal fun noPeer(detail: String = "the other phone was never seen") = Outcome(Status.NO_PEER, detail)
internal fun skipped(detail: String) = Outcome(Status.SKIPPED, detail)

/** Class name and message of [e], plus those of its cause, for the report. */
internal fun describe(e: Throwable): String =
    "${e.javaClass.simpleName}" +
        (e.message?.let { ": $it" } ?: "") +
        (e.cause?.takeIf { it !== e }?.let { " (cause: ${it.javaClass.simpleName}: ${it.message})" } ?: "")

/** [describe] as an extension, the form the NAT probe calls. */
@JvmName("describeThis")
internal fun Throwable.describe(): String = describe(this)
