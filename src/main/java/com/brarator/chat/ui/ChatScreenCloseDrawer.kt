/*
 * Closes the given drawer, suspending until its close animation completes.
 */
package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
