package com.brarator.web.controllers

import com.brarator.app.JoinService
import com.brarator.web.WebJson.Obj

/** JSON view of a join sweep offer. */
fun offerDto(offer: JoinService.SweepOffer): Obj = Obj(
    "target" to offer.target, "mode" to offer.mode,
    "mode_reason" to offer.reason, "bytes" to offer.bytesPerRound,
)
