package com.brarator.chat.sync

import com.brarator.chat.AppGraph
import com.brarator.chat.BraratorApp
import kotlinx.coroutines.flow.first

/** Waits for the lazily-built [AppGraph] to become available. */
private suspend fun BraratorApp.awaitGraph(): AppGraph =
    graphFlow.first { it != null }!!
