/*
 * Suspends the caller while the drawer animates open, resuming when it settles.
 */
package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

private suspend fun mainChatOpenDrawer(drawerState: DrawerState) {
    drawerState.open()
}
