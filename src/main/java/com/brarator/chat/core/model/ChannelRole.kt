/*
 * String constants naming the member and admin channel roles.
 */
package com.brarator.chat.core.model

object ChannelRole { const val MEMBER = "channel_user"; const val ADMIN = "channel_admin" }
