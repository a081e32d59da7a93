/*
 * Computes SHA-256 digests as top-level functions, getting a new MessageDigest on each call.
 */
@file:JvmName("CryptoManagerKt")

package com.brarator.chat.dagchat.crypto

import java.security.MessageDigest

fun sha256(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)

/** Extension form of [sha256]. */
@JvmName("sha256Of")
fun ByteArray.sha256(): ByteArray = sha256(this)
