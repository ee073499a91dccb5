package com.priveno.chat.data.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * WebCrypto-compatible primitives: P-256 key pairs with X.509 (SPKI) Base64 public keys, a PBKDF2
 * (SHA-256) password key wrapping the PKCS#8 private key, AES-256-GCM with the 12-byte IV in front
 * of the ciphertext, and group keys wrapped per member ECIES-style (ephemeral P-256 key, ECDH,
 * HKDF-SHA-256, AES-GCM).
 */
@Singleton
class CryptoManager @Inject constructor() {
    private val random = SecureRandom()

    fun generateSalt(): ByteArray = ByteArray(16).also { random.nextBytes(it) }

    fun deriveWrappingKey(password: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    fun encryptPrivateKey(priv: PrivateKey, wrapKey: SecretKey): ByteArray = encrypt(priv.encoded, wrapKey)

    /** Throws when [wrapKey] is wrong (the GCM tag does not match). */
    fun decryptPrivateKey(encPriv: ByteArray, wrapKey: SecretKey): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decrypt(encPriv, wrapKey)))

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    fun publicKeyToBase64(pub: PublicKey): String = Base64.getEncoder().encodeToString(pub.encoded)

    fun base64ToPublicKey(b64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

    fun generateGroupKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()

    /** Returns (ephemeral public key, wrapped group key), both Base64. */
    fun wrapGroupKeyFor(groupKey: SecretKey, pubKey: PublicKey): Pair<String, String> {
        val ephemeral = generateKeyPair()
        val kek = keyEncryptionKey(ephemeral.private, pubKey, ephemeral.public)
        return publicKeyToBase64(ephemeral.public) to Base64.getEncoder().encodeToString(encrypt(groupKey.encoded, kek))
    }

    fun unwrapGroupKey(ephemeralPub: String, encGroupKey: String, priv: PrivateKey): SecretKey {
        val ephemeral = base64ToPublicKey(ephemeralPub)
        val kek = keyEncryptionKey(priv, ephemeral, ephemeral)
        return SecretKeySpec(decrypt(Base64.getDecoder().decode(encGroupKey), kek), "AES")
    }

    /** Encrypts message text; returns (IV, ciphertext), both Base64. */
    fun encryptText(text: String, key: SecretKey): Pair<String, String> {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        val ct = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(iv) to Base64.getEncoder().encodeToString(ct)
    }

    /** Throws when [key] is not the one the text was encrypted with. */
    fun decryptText(iv: String, ct: String, key: SecretKey): String {
        val cipher = Cipher.getInstance(AES_GCM)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.getDecoder().decode(iv))) }
        return String(cipher.doFinal(Base64.getDecoder().decode(ct)), Charsets.UTF_8)
    }

    /** AES-GCM; the result is IV (12 bytes) followed by ciphertext and tag. */
    fun encrypt(plain: ByteArray, key: SecretKey): ByteArray {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return iv + cipher.doFinal(plain)
    }

    fun decrypt(data: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_BYTES)) }
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    /** ECDH of [priv] and [pub], then HKDF-SHA-256 salted with the ephemeral public key. */
    private fun keyEncryptionKey(priv: PrivateKey, pub: PublicKey, ephemeral: PublicKey): SecretKey {
        val shared = KeyAgreement.getInstance("ECDH").run { init(priv); doPhase(pub, true); generateSecret() }
        val prk = hmac(ephemeral.encoded, shared)
        val okm = hmac(prk, HKDF_INFO + 1.toByte())
        return SecretKeySpec(okm, "AES")
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private companion object {
        const val AES_GCM = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val PBKDF2_ITERATIONS = 100_000
        val HKDF_INFO = "priveno group key".toByteArray(Charsets.UTF_8)
    }
}
