/*
 * Carries the category ids of a reorder request as one required list.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class ReorderCategoriesRequest(val categoryIds: List<Id>)
