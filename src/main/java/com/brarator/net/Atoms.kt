package com.brarator.net

// Shared transport constants: the port and the frame ceiling in bytes.
object Atoms {
    const val Port = 54345
    const val Max = 1280
}
