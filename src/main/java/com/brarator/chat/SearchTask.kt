package com.brarator.chat

import kotlinx.coroutines.flow.update

// Post search: a blank query clears the results without searching.
internal suspend fun ChatStore.runSearch(query: String) {
    val results = if (query.isBlank()) emptyList() else chat.searchPosts(currentUserId, query)
    // Replaces the previous results entirely; whitespace-only queries also clear them.
    _state.update { it.copy(searchResults = results) }
}
