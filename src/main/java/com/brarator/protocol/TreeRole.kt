/*
 * Enumerates the three roles a tree may hold.
 */
package com.brarator.protocol

/** The role a tree has. */
enum class TreeRole {
    Normal,
    Sleeping,
    LoRa,
}
