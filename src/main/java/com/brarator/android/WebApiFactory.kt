/*
 * Constructs the in-process WebApi handler over a data directory, with a public-only fetch policy
 * and a caller guard built from UiBridge's asset host.
 */
package com.brarator.android

import com.brarator.app.NodeHost
import com.brarator.platform.ApiHandler
import com.brarator.web.FetchPolicy
import com.brarator.web.WebApi
import com.brarator.web.brarator.LocalGuard
import java.io.File

/** Builds the in-process API handler over the given data directory. */
object WebApiFactory {
    /**
     * The guard takes UiBridge.HOST, the same host UiBridge serves assets from and pins in bridged
     * request headers.
     */
    fun create(dataDirectory: File, host: NodeHost, log: (String) -> Unit): ApiHandler =
        WebApi(
            dataDirectory,
            host,
            log,
            caller = LocalGuard.appOrigin(UiBridge.HOST),
            fetchPolicy = FetchPolicy.PublicOnly,
        )

}
