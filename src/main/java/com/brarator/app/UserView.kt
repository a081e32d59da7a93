package com.brarator.app

/** What we know about a person. */
class UserView(
  val hash: ByteArray,
  val username: String,
  val firstName: String,
  val lastName: String,
)
