/*
 * Holds a category update whose display name, sorting and collapsed fields are each nullable and
 * default to null.
 */
package com.brarator.chat.core.dto

data class UpdateCategoryRequest(
    val displayName: String? = null,
    val sorting: String? = null,
    val collapsed: Boolean? = null,
)
