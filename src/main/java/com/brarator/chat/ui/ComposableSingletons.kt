/*
 * Holds ready-made composable lambdas for the chat UI's icons and search placeholder, each built
 * once when the object first loads and then returned as the same instance on every read. Callers
 * hand these values to composable slots that take content lambdas; none takes parameters, and each
 * draws only when invoked inside composition.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val networksIcon: @Composable () -> Unit = { Icon(Icons.Filled.Bolt, contentDescription = "Networks") }
    val inviteIcon: @Composable () -> Unit = { Icon(Icons.Filled.QrCode, contentDescription = "Invite") }
    val threadsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Gesture, contentDescription = "Threads") }
    /**
     * Unlike the others, this lambda has a BoxScope receiver, so it can only be passed where the
     * content is invoked inside a BoxScope.
     */
    val notificationsIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.Notifications, contentDescription = "Notifications") }
    val mentionsIcon: @Composable () -> Unit = { Icon(Icons.Filled.AlternateEmail, contentDescription = "Mentions") }
    val savedIcon: @Composable () -> Unit = { Icon(Icons.Filled.Bookmark, contentDescription = "Saved") }
    val settingsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = "Settings") }
    val searchPlaceholderText: @Composable () -> Unit = { Text("Search channels or messages") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = "Search") }
    /**
     * The tint is read from MaterialTheme when the lambda runs, so it follows the current color
     * scheme; alpha 0.7 draws onSurface at 70% opacity.
     */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "Add", tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)) }
}
