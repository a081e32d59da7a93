/*
 * Lets callers ask for permissions without depending on how the request is shown to the user.
 */
package com.brarator.android.fieldtest

/**
 * Something that can ask the user for runtime permissions.
 */
fun interface PermissionAsker {
    fun ask(permissions: Array<String>, done: (Map<String, Boolean>) -> Unit)
}
