/*
 * Loads and saves one account identity as string entries in the identity DataStore. load returns
 * null when no id is stored or the stored id fails to parse. Missing name fields come back as
 * empty strings, and a missing avatar comes back as null.
 */
package com.brarator.chat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.brarator.chat.core.id.Id
import kotlinx.coroutines.flow.first

class IdentityStore(private val context: Context) {
    private val keyId = PreferencesKeys.stringKey("id")
    private val keyUsername = PreferencesKeys.stringKey("username")
    private val keyFirst = PreferencesKeys.stringKey("first_name")
    private val keyLast = PreferencesKeys.stringKey("last_name")
    private val keyAvatar = PreferencesKeys.stringKey("avatar_file_id")

    suspend fun load(): Identity? {
        val prefs = context.identityDataStore.data.first()
        val idText = prefs[keyId] ?: return null
        // An id text that Id.parseOrNull rejects is treated the same as having no stored identity.
        val id = Id.parseOrNull(idText) ?: return null
        return Identity(
            id = id,
            username = prefs[keyUsername] ?: "",
            firstName = prefs[keyFirst] ?: "",
            lastName = prefs[keyLast] ?: "",
            avatarFileId = prefs[keyAvatar],
        )
    }

    suspend fun save(identity: Identity) {
        context.identityDataStore.edit { prefs ->
            prefs[keyId] = identity.id.asString()
            prefs[keyUsername] = identity.username
            prefs[keyFirst] = identity.firstName
            prefs[keyLast] = identity.lastName
            // Removing the key on null keeps load from returning an avatar left over from an
            // earlier save.
            if (identity.avatarFileId != null) prefs[keyAvatar] = identity.avatarFileId
            else prefs.remove(keyAvatar)
        }
    }
}
