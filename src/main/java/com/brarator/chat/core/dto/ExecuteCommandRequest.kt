/*
 * Pairs a command string with the channel it runs in; both are required.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class ExecuteCommandRequest(val channelId: Id, val command: String)
