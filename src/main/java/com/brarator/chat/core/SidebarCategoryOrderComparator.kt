/*
 * Orders sidebar categories by ascending order value, smallest first.
 */
package com.brarator.chat.core

import com.brarator.chat.core.model.SidebarCategory

class SidebarCategoryOrderComparator<T> : Comparator<SidebarCategory> {
    override fun compare(a: SidebarCategory, b: SidebarCategory): Int = compareValues(a.order, b.order)
}
