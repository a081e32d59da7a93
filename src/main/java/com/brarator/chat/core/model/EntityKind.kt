/*
 * Lowercase string tags for post, channel and notification entity kinds.
 */
package com.brarator.chat.core.model

object EntityKind { const val POST = "post"; const val CHANNEL = "channel"; const val NOTIFICATION = "notification" }
