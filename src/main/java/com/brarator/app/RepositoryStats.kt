/*
 * Holds the four table row counts that Repository.stats fills inside one read.
 */
package com.brarator.app

data class RepositoryStats(
    val nodes: Long,
    val quarantined: Long,
    val posts: Long,
    val dictEntries: Long,
)
