package com.brarator.web

import com.brarator.platform.ApiResponse

/** Carries a prebuilt ApiResponse to short-circuit handling; no message, cause or stack trace. */
class ResponseException(val response: ApiResponse) : RuntimeException(null, null, false, false)
