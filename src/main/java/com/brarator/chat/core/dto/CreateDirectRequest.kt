/*
 * Wraps exactly one required user Id and no other fields.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class CreateDirectRequest(
    val userId: Id,
)
