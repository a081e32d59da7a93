/*
 * Declares the Preferences DataStore file named identity, which IdentityStore reads and writes
 * through this Context extension.
 */
@file:JvmName("IdentityStoreKt")

package com.brarator.chat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.identityDataStore: DataStore<Preferences> by preferencesDataStore(name = "identity")
