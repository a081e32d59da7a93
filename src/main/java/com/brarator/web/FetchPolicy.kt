package com.brarator.web

/**
 * Per-origin network trust level for server-initiated fetches.
 * - [Reference]: an operator-configured base URL.
 * - [PublicOnly]: an origin restricted to public addresses.
 */
enum class FetchPolicy { Reference, PublicOnly }
