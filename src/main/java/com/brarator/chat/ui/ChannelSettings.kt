/*
 * Builds the settings dialog for one conversation from the current UiState snapshot and turns each
 * button into a single ChatStore call, so nothing here changes data directly and labels update
 * only once the store publishes a new state. Name and purpose are local drafts that only Save
 * sends. ChannelSettings lists each member through MemberRow, which reads that member's bit mask
 * and either flips one ChannelPerm bit per chip tap or switches the admin role. The editing,
 * visibility and member sections appear only for types "O" and "P", while favorite, category moves
 * and leaving appear for every type.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.id.Id
import com.brarator.chat.dagchat.dag.ChannelPerm

/** The channel bits a member's perms are edited by (ChannelPerm). */
private val memberPerms = listOf(
    ChannelPerm.POST to "Post",
    ChannelPerm.POST_IN_THREAD to "Reply",
    ChannelPerm.CREATE_THREAD to "Start threads",
    ChannelPerm.MODERATE to "Moderate",
)

/**
 * The current channel's settings: name and purpose, favorite, public/private, its sidebar
 * category, its members (add, remove, role, perms) and leaving it.
 */
@Composable
internal fun ChannelSettings(ui: UiState, store: ChatStore, channelId: Id, onDismiss: () -> Unit) {
    // A channel id that is no longer in the state closes the dialog at once instead of drawing an
    // empty one.
    val ch = ui.channel(channelId) ?: return onDismiss()
    // Drafts are remembered per channel id, so switching channels restarts them from the stored
    // values, and later store updates to the same channel do not overwrite what the user is
    // typing.
    var name by remember(ch.id) { mutableStateOf(ch.displayName) }
    var purpose by remember(ch.id) { mutableStateOf(ch.purpose) }
    // Any other type value sees only the favorite, category and leave buttons.
    val isChannel = ch.type == "O" || ch.type == "P"
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(ch.displayName, style = MaterialTheme.typography.titleLarge)
                if (isChannel) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Channel name") }, singleLine = true)
                    OutlinedTextField(value = purpose, onValueChange = { purpose = it }, label = { Text("Purpose") })
                    // Drafts are sent as typed; a blank name disables Save, but an empty purpose
                    // is accepted.
                    TextButton(onClick = { store.editChannel(ch.id, name, purpose) }, enabled = name.isNotBlank()) { Text("Save") }
                }
                // The label follows ch.isFavorite from the state, so it flips only after the store
                // has published the toggle.
                TextButton(onClick = { store.toggleFavorite(ch.id) }) { Text(if (ch.isFavorite) "Unfavorite" else "Favorite") }
                if (isChannel) {
                    // changeChannelType gets true while the type is "O" (the button reads Make
                    // private) and false while it is "P".
                    TextButton(onClick = { store.changeChannelType(ch.id, ch.type == "O") }) {
                        Text(if (ch.type == "O") "Make private" else "Make public")
                    }
                }
                // Favorites hold favorited channels only; the other categories take a moved channel.
                for (cat in ui.categories.filter { it.type != "favorites" && ch.id !in it.channelIds }) {
                    // The filter also drops categories that already list this channel, so no
                    // button moves it to where it already is.
                    TextButton(onClick = { store.moveChannelToCategory(ch.id, cat.id) }) { Text("Move to " + cat.displayName) }
                }
                if (isChannel) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text("Members", style = MaterialTheme.typography.titleSmall)
                    for ((memberId, bitsText) in ch.members) {
                        // ch.members maps member id to its bit mask as text; text that does not
                        // parse as an Int counts as 0, so that member shows no chip selected and
                        // no admin mark.
                        MemberRow(ui, store, ch.id, memberId, bitsText.toIntOrNull() ?: 0)
                    }
                    // Membership is checked against the member keys, so a known user gets an Add
                    // button exactly when there is no row for them above.
                    for (user in ui.users.values.filter { it.id !in ch.members }) {
                        TextButton(onClick = { store.addMember(ch.id, user.id) }) { Text("Add " + nameOf(user)) }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // The dialog is dismissed in the same tap, without waiting for the store to
                // publish the change.
                TextButton(onClick = { store.leaveChannel(ch.id); onDismiss() }) { Text("Leave channel") }
            }
        }
    }
}

/** One member: name and role, admin toggle, the perms bits and removal. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemberRow(ui: UiState, store: ChatStore, channelId: Id, memberId: Id, bits: Int) {
    val name = nameOf(ui.user(memberId))
    // Either bit is enough for admin: a mask with only OWNER set still reads as admin.
    val admin = bits and (ChannelPerm.MANAGE_USERS or ChannelPerm.OWNER) != 0
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(name + if (admin) " (admin)" else "")
        FlowRow {
            for ((bit, label) in memberPerms) {
                // Each chip mirrors one bit, and a tap sends the whole mask with that bit flipped
                // by xor; with POST and MODERATE set, tapping Post sends a mask with only
                // MODERATE. All other bits are sent back as they were in this render.
                FilterChip(
                    selected = bits and bit != 0,
                    onClick = { store.setMemberPerms(channelId, memberId, bits xor bit) },
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
        }
        Row {
            // Sends the opposite of the current admin reading; how the role maps onto bits is up
            // to setMemberRole.
            TextButton(onClick = { store.setMemberRole(channelId, memberId, !admin) }) {
                Text(if (admin) "Make member" else "Make admin")
            }
            // Removal takes effect on one tap, with no confirmation step.
            TextButton(onClick = { store.removeMember(channelId, memberId) }) { Text("Remove $name") }
        }
    }
}
