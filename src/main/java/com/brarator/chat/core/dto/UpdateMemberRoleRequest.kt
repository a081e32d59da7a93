/*
 * Carries a single required role string for changing a member's role.
 */
package com.brarator.chat.core.dto

data class UpdateMemberRoleRequest(val role: String)
