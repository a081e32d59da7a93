/*
 * Suspends the caller while the drawer animates open, resuming when it settles.
 */
package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

internal suspend fun ChatScreen_OpenDrawer(drawerState: DrawerState) {
    drawerState.open()
}
