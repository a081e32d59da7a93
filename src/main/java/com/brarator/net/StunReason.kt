package com.brarator.net

/** Why a STUN round may run now. `None` means no round runs. */
enum class StunReason { None, Startup, Hourly, Unreached, Demand }
