/*
 * Shared helper that the request DTOs call to record a missing field on the Call.
 */
@file:JvmName("DtosKt")

package com.brarator.web.dtos

import com.brarator.web.Call

/** Adds a "field is required" error under prefix + name when value is null. */
fun Call.required(prefix: String, name: String, value: Any?) {
    // Only null fails, so an empty string passes. With prefix "" and name "Message", a null value
    // adds the key Message with the text "The Message field is required."
    if (value == null) addError(prefix + name, "The $name field is required.")
}

/** The same check called with the Call first: `required(call, prefix, name, value)`. */
@JvmName("requiredOn")
fun required(call: Call, prefix: String, name: String, value: Any?) = call.required(prefix, name, value)
