package com.brarator.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunCreatesTheIdentityAndShowsOnboarding() {
        // First run: a fresh identity (UOV and McEliece keys) is made and the node's database
        // opened from assets/schema.sql; with no network yet the onboarding screen comes up.
        compose.waitUntil(timeoutMillis = 300_000) {
            compose.onAllNodesWithText("Welcome").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Create network").assertIsDisplayed()
    }
}
