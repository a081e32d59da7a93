/*
 * Declares two package-level integer constants, ATOM_MAX and PORT.
 */
package com.brarator.chat.dagchat.net

const val ATOM_MAX = 1280
const val PORT = 54345
