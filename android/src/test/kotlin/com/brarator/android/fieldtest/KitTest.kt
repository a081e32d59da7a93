package com.brarator.android.fieldtest

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KitTest {
    @Test
    fun cryptoSectionRunsThroughTheRunnerIntoTheSavedReport() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Kit.init(app)
        Kit.run("F", lockStep = false) {}
        val f = Kit.report.sections().single { it.id == "F" }
        val results = f.results().associate { it.name to it.outcome.status }
        assertEquals(
            mapOf(
                "sig.keygen/sign/verify" to Status.PASS, "kem.keygen/encaps/decaps" to Status.PASS,
                "aead.aes-gcm 1 MB" to Status.PASS, "hash.shake256 1 MB" to Status.PASS,
            ),
            results,
        )
        assertTrue(f.durationMs >= 0)
        val saved = File(app.filesDir, "fieldtest/report.txt").readText()
        assertTrue(saved.contains("=== F. Crypto"))
    }
}
