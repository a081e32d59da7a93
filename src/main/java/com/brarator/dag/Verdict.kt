/*
 * Three-state outcome type with the cases Valid, Invalid and Pending.
 */
package com.brarator.dag

enum class Verdict { Valid, Invalid, Pending }
