/*
 * The fixed set of outcomes a field-test result can take.
 */
package com.brarator.android.fieldtest

enum class Status { PASS, FAIL, UNSUPPORTED, DENIED, NO_PEER, SKIPPED }
