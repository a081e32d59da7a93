/*
 * Closes the given drawer, suspending until its close animation completes.
 */
package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer23(drawerState: DrawerState) {
    drawerState.close()
}
