/*
 * String constants for SidebarCategory.sorting; MANUAL matches that field's default value.
 */
package com.brarator.chat.core.model

/** Values for [SidebarCategory.sorting]. */
object SidebarSorting {
    const val MANUAL = "manual"
    const val ALPHABETICAL = "alpha"
    const val RECENT = "recent"
}
