// The node's API across a process boundary (RemoteApi -> NodeService's NodeApiBinder).
package com.brarator.android;

import android.os.ParcelFileDescriptor;

interface INodeApi {
    /**
     * Handles one API request. meta is a JSON object with method, path, query and headers; the
     * request body is read from body to its end, the response body is written to response and the
     * write end is closed when done. Returns a JSON object with status and headers.
     */
    String handle(String meta, in ParcelFileDescriptor body, in ParcelFileDescriptor response);
}
