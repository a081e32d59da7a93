/*
 * Holds a status with an optional detail text and error message.
 */
package com.brarator.android.fieldtest

class Outcome(val status: Status, val detail: String = "", val error: String? = null)
