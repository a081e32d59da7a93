/*
 * Holds mutable process-wide hooks. The field is volatile, so a replacement is visible to all
 * threads.
 */
package com.brarator.platform

/**
 * Process-wide platform hooks.
 *
 * [secrets] seals/opens secrets kept at rest. Default plain.
 */
object Platform {
    @Volatile
    var secrets: SecretSealer = SecretSealer.Plain
}
