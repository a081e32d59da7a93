package com.brarator.chat.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation ends, so launch it from a coroutine.
 */
internal suspend fun MainChat_CloseDrawer_1(drawerState: DrawerState) {
    drawerState.close()
}
