/*
 * Holds the installed UOV and KEM engines. Callers must run install before reading uov or kem, and
 * each getter throws IllegalStateException while its engine is unset.
 */
package com.brarator.protocol

/**
 * Runtime hook for the UOV and KEM engines. The protocol layers program
 * against [uov] and [kem]; a host installs engines at startup via [install].
 * Installing is required before the UOV/KEM layers are used.
 */
object CryptoBridge {
    @Volatile
    private var _kem: IKemEngine? = null

    @Volatile
    private var _uov: IUovEngine? = null

    /**
     * The two fields are written one after the other, and each is volatile. A later install
     * replaces both engines.
     */
    fun install(uov: IUovEngine, kem: IKemEngine) {
        _uov = uov
        _kem = kem
    }

    /**
     * Both engines must be present for this to be true.
     */
    val isInstalled: Boolean get() = _uov != null && _kem != null

    /**
     * The getter throws instead of returning null, so callers never have to handle a missing
     * engine as null.
     */
    val uov: IUovEngine
        get() = _uov
            ?: throw IllegalStateException(
                "No UOV engine installed. Implement IUovEngine and call " +
                    "CryptoBridge.install(...) at startup."
            )

    val kem: IKemEngine
        get() = _kem
            ?: throw IllegalStateException(
                "No KEM engine installed. Call CryptoInstaller.installDefault() " +
                    "(or CryptoBridge.install(...)) at startup."
            )
}
