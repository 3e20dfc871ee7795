package app.calsario.protocol

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 device keys and the enrollment proof-of-possession signature.
 */

/** Generate a fresh Ed25519 device keypair (raw seed and raw public key). */
fun generateDeviceKey(): DeviceKey {
    val generator = Ed25519KeyPairGenerator()
    generator.init(Ed25519KeyGenerationParameters(SecureRandom()))
    val pair = generator.generateKeyPair()
    val priv = pair.private as Ed25519PrivateKeyParameters
    val pub = pair.public as Ed25519PublicKeyParameters
    return DeviceKey(priv.encoded, pub.encoded)
}

/** The enroll signature over `enrollMessage(enrollmentId, pairingCode)` (raw, base64url). */
fun signEnroll(seed: ByteArray, enrollmentId: String, pairingCode: String): String {
    val signer = Ed25519Signer()
    // The seed must hold at least 32 bytes from offset 0, the raw form generateDeviceKey stores.
    signer.init(true, Ed25519PrivateKeyParameters(seed, 0))
    val message = enrollMessage(enrollmentId, pairingCode)
    signer.update(message, 0, message.size)
    // A 64-byte Ed25519 signature becomes 86 base64url characters without padding.
    return b64(signer.generateSignature())
}

/**
 * Verifies an enroll signature against a raw Ed25519 public key.
 */
fun verifyEnroll(
    publicRaw: ByteArray,
    signature: ByteArray,
    enrollmentId: String,
    pairingCode: String,
): Boolean {
    val verifier = Ed25519Signer()
    verifier.init(false, Ed25519PublicKeyParameters(publicRaw, 0))
    // The message is rebuilt with the same enrollMessage call as signEnroll, so both sides must
    // pass identical enrollmentId and pairingCode.
    val message = enrollMessage(enrollmentId, pairingCode)
    verifier.update(message, 0, message.size)
    return verifier.verifySignature(signature)
}

// --- Base64url (no padding) ---
fun b64(raw: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
/**
 * The URL decoder accepts unpadded input and throws IllegalArgumentException on characters outside
 * the base64url alphabet.
 */
fun b64d(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
