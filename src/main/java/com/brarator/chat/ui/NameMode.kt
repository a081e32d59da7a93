package com.brarator.chat.ui

/**
 * How names/@handles are displayed across the app.
 * Purely a UI formatting preference.
 */
enum class NameMode {
    /** Show the full name ("First Last"), with @username as a secondary label. */
    FULL,

    /** Show the @username only. */
    USERNAME,
}
