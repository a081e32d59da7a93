package com.brarator.net

import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileSerialPortLinkTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun aMissingDeviceStaysClosedAndIsNotCreated() {
        val device = dir.root.resolve("ttyUSB9")
        val lora = LoRaSerialTransport({}, {})
        lora.start(device.path, 115200)
        assertFalse(lora.isOpen)
        assertFalse(device.exists())
    }
}
