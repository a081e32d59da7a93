/*
 * Declares Accept, a four-valued verdict that callers branch on.
 */
package com.brarator.dag

enum class Accept { Accepted, Defer, Rejected, NotYet }
