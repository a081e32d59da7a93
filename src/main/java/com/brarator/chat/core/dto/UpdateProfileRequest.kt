/*
 * Holds a profile update whose first name, last name and avatar file id are each nullable and
 * default to null.
 */
package com.brarator.chat.core.dto

data class UpdateProfileRequest(
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarFileId: String? = null,
)
