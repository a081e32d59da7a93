/*
 * Declares the Preferences DataStore file named user_settings, where DataStoreUserSettingsStore
 * keeps one settings document per user key.
 */
@file:JvmName("SettingsStoreKt")

package com.brarator.chat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_settings")
