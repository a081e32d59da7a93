/*
 * Suspends the caller while the drawer animates closed, resuming when it settles.
 */
package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

internal suspend fun ChatScreen_CloseDrawer_25(drawerState: DrawerState) {
    drawerState.close()
}
