package com.brarator.web.dtos

/** Mark-unread request. */
class MarkUnreadRequest(val postId: String?)
