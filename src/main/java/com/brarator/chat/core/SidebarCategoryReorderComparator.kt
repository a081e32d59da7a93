/*
 * Sorts sidebar categories by their order field, with lower values first.
 */
package com.brarator.chat.core

import com.brarator.chat.core.model.SidebarCategory

class SidebarCategoryReorderComparator<T> : Comparator<SidebarCategory> {
    override fun compare(a: SidebarCategory, b: SidebarCategory): Int = compareValues(a.order, b.order)
}
