package com.brarator.dag

/** The result of folding one signed entry. */
enum class FoldResult { Applied, Locked, NoEffect, Blocked }
