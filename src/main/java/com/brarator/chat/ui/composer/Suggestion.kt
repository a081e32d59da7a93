package com.brarator.chat.ui.composer

/**
 * A single autocomplete suggestion row. [primary] is what is shown in the box
 * (e.g. "@some.user"); [secondary] is the dimmed detail (e.g. the display name);
 * [insert] is the text inserted into the draft; [leading] is an
 * optional emoji rendered before the name. [imageUrl], when non-null, is an
 * emoji image shown before the text.
 */
data class Suggestion(
    val primary: String,
    val secondary: String? = null,
    val insert: String,
    val leading: String? = null,
    val imageUrl: String? = null,
)
