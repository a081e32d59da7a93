/*
 * Names a user by Id to add, with an optional role that defaults to null.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class AddMemberRequest(
    val userId: Id,
    val role: String? = null,
)
