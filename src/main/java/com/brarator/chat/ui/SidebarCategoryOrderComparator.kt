/*
 * Sorts sidebar categories by ascending order value.
 */
package com.brarator.chat.ui

import com.brarator.chat.core.dto.SidebarCategoryView

class SidebarCategoryOrderComparator : Comparator<SidebarCategoryView> {
    override fun compare(a: SidebarCategoryView, b: SidebarCategoryView): Int =
        compareValues(a.order, b.order)
}
