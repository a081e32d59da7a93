/*
 * Carries one optional activity string, left null when the caller omits it.
 */
package com.brarator.chat.core.dto

data class ActivityRequest(val activity: String? = null)
