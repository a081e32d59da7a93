package com.brarator.chat.dagchat.net

/** Kinds of off-grid link. */
enum class TransportKind {
    BLE,
    UDP_MESH,
    NAN,
}
