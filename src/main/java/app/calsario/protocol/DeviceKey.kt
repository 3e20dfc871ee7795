package app.calsario.protocol

/** Raw private seed and raw public key; the string forms are base64. */
data class DeviceKey(val seed: ByteArray, val publicRaw: ByteArray) {
    val publicKey: String get() = b64(publicRaw)
    /**
     * Encodes the seed itself; recomputed on every read.
     */
    val privateKey: String get() = b64(seed)
}
