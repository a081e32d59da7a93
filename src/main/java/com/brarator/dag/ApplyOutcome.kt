/*
 * Declares ApplyOutcome, four results an apply step can report back.
 */
package com.brarator.dag

enum class ApplyOutcome { Applied, Locked, Deferred, Rejected }
