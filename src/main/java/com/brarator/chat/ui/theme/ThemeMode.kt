package com.brarator.chat.ui.theme

/** Appearance setting: follow the system, or force Light or Dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
