/*
 * Suspends two seconds, then sets the shared back-press flag back to false.
 */
package com.brarator.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetBackPressedOnce(backPressedOnce: MutableState<Boolean>) {
    delay(2_000)
    backPressedOnce.value = false
}
