/*
 * Encrypts and decrypts string values with AES-256-GCM keys held in the Android Keystore, and
 * packs each result into a Base64 payload of header, version, flags, IV and ciphertext. Encryption
 * always uses the current alias for the chosen mode, plain or user-authenticated, and binds the
 * value to its key name and scope through additional authenticated data. Decryption first parses
 * the text with decodePayload. It then either finishes with a caller-supplied cipher or walks the
 * current and legacy aliases until one opens the value. Keys are created lazily on first
 * encryption, and a KeyPermanentlyInvalidatedException always deletes the affected keystore entry
 * so a fresh key replaces it.
 */
package com.cydatec.nssecurestorage

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

internal class CryptoHelper(private val context: Context) {

  companion object {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * GCM tag size in bits, as GCMParameterSpec expects; TAG_LENGTH_BYTES is the same size in
     * bytes and is the minimum ciphertext parseV1 accepts, since even an empty plaintext yields a
     * 16-byte tag.
     */
    private const val TAG_LENGTH = 128
    private const val TAG_LENGTH_BYTES = 16
    /**
     * Header prefix checked by hasMagicHeader; with version, flags and the 4-byte IV length, the
     * smallest valid header is 3 + 1 + 1 + 4 = 9 bytes.
     */
    private val MAGIC = byteArrayOf(0x52, 0x4E, 0x53)
    private const val VERSION_V1: Byte = 0x01
    private const val FLAG_REQUIRES_AUTH: Byte = 0x01
    private const val FLAG_HAS_AAD: Byte = 0x02
    /**
     * Covers both defined flag bits; parseV1 rejects any flags byte with another bit set.
     */
    private const val FLAGS_MASK: Byte = 0x03
    /**
     * parseV1 accepts only this IV length, so a payload whose stored IV has any other size cannot
     * be decoded.
     */
    private const val IV_LENGTH = 12
    /**
     * New encryptions always use the V2 aliases; the V1 aliases are only tried when decrypting.
     */
    private const val KEY_ALIAS_DEFAULT_V2 = "rn_secure_storage_master_key_v2"
    private const val KEY_ALIAS_AUTH_V2 = "rn_secure_storage_master_key_auth_v2"
    private const val KEY_ALIAS_DEFAULT_V1 = "rn_secure_storage_master_key"
    private const val KEY_ALIAS_AUTH_V1 = "rn_secure_storage_master_key_auth"
    private const val KEY_ALIAS_DEFAULT = KEY_ALIAS_DEFAULT_V1
    private const val KEY_ALIAS_AUTH = KEY_ALIAS_AUTH_V1
  }

  /**
   * Loaded once with no parameters and shared by every lookup, key generation and deletion in this
   * class.
   */
  private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  /**
   * Only this method is synchronized; the other public methods run without a lock.
   */
  @Synchronized
  fun encryptWithDefaultKey(plainText: String, key: String, scope: String): String {
    // The key may be generated here on first use; createCipher handles invalidation during init,
    // so the catch below covers updateAAD and doFinal.
    val cipher = createCipherForEncryption(false)
    val requiresAuth = false
    return try {
      // The AAD is always built with version 1, no auth flag and the AAD flag set; decryption must
      // rebuild the same bytes from the same key and scope or the tag check fails.
      val aad = buildAAD(key, scope, VERSION_V1.toInt(), requiresAuth, hasAAD = true)
      cipher.updateAAD(aad)
      val cipherBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
      // The IV is chosen by the cipher at init, because keys require randomized encryption, and is
      // stored in the payload for decryption.
      val iv = cipher.iv
      encodePayload(iv, cipherBytes, requiresAuth, hasAAD = true)
    } catch (invalidated: KeyPermanentlyInvalidatedException) {
      // Deleting the invalidated key lets the next encryption generate a new one; the caller still
      // receives the failure as KeyInvalidatedException.
      resetKey(aliasForEncrypt(false))
      throw KeyInvalidatedException(aliasForEncrypt(false), invalidated)
    }
  }

  /**
   * Expects a cipher already initialised for encryption, such as one from
   * createCipherForEncryption; requiresAuth goes into both the AAD and the flags byte and picks
   * the alias reset on invalidation, so it must match the key behind the cipher.
   */
  fun encryptWithCipher(cipher: Cipher, plainText: String, requiresAuth: Boolean, key: String, scope: String): String {
    return try {
      val aad = buildAAD(key, scope, VERSION_V1.toInt(), requiresAuth, hasAAD = true)
      cipher.updateAAD(aad)
      val cipherBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
      val iv = cipher.iv ?: throw IllegalStateException("Cipher IV missing")
      encodePayload(iv, cipherBytes, requiresAuth, hasAAD = true)
    } catch (invalidated: KeyPermanentlyInvalidatedException) {
      resetKey(aliasForEncrypt(requiresAuth))
      throw KeyInvalidatedException(aliasForEncrypt(requiresAuth), invalidated)
    }
  }

  /**
   * Rejects authentication-flagged payloads because the alias loop here only tries non-auth keys;
   * with usedFallback false the migration hint is always false, so only the value is returned.
   */
  fun decryptWithoutPrompt(payload: Payload, key: String, scope: String): String {
    if (payload.requiresAuthentication) {
      throw IllegalArgumentException("Payload requires biometric authentication")
    }
    return decryptWithKeyList(payload, key, scope, requireAuthentication = false, usedFallback = false).value
  }

  /**
   * isAsync is passed as usedFallback, so needsMigration can only be true when isAsync is true.
   */
  fun decryptWithoutPromptWithMigration(payload: Payload, key: String, scope: String, isAsync: Boolean): DecryptResult {
    if (payload.requiresAuthentication) {
      throw IllegalArgumentException("Payload requires biometric authentication")
    }
    return decryptWithKeyList(payload, key, scope, requireAuthentication = false, usedFallback = isAsync)
  }

  /**
   * Tries each alias that has a key, in order, and returns on the first success. A wrong key gives
   * AEADBadTagException and the next alias is tried. An invalidated key is deleted before moving
   * on. If every alias fails, the last exception is thrown.
   */
  private fun decryptWithKeyList(
    payload: Payload,
    key: String,
    scope: String,
    requireAuthentication: Boolean,
    usedFallback: Boolean
  ): DecryptResult {
    var lastException: Exception? = null

    for (alias in getKeysForDecrypt(requireAuthentication)) {
      try {
        val secret = getSecretKey(alias) ?: continue
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val params = GCMParameterSpec(TAG_LENGTH, payload.iv)
        cipher.init(Cipher.DECRYPT_MODE, secret, params)

        // Payloads without the AAD flag are opened without AAD; flagged ones rebuild it from the
        // payload's own version and auth flag, not from current constants.
        if (payload.hasAAD) {
          val aad = buildAAD(key, scope, payload.version, payload.requiresAuthentication, payload.hasAAD)
          cipher.updateAAD(aad)
        }

        val plain = cipher.doFinal(payload.cipherBytes)
        val result = String(plain, Charsets.UTF_8)

        // Values opened with a legacy key and stored without AAD should be re-encrypted
        val shouldMigrate = usedFallback && alias != aliasForEncrypt(requireAuthentication) && !payload.hasAAD
        // Example: usedFallback true, the value opened by a legacy alias and stored without AAD
        // gives needsMigration true; success with the current alias always gives false.
        return DecryptResult(result, shouldMigrate)
      } catch (e: AEADBadTagException) {
        lastException = e
      } catch (invalidated: KeyPermanentlyInvalidatedException) {
        // Even a legacy alias is deleted here when invalidated, and the loop then tries the next
        // alias.
        resetKey(alias)
        lastException = invalidated
      } catch (e: Exception) {
        lastException = e
      }
    }

    // lastException is still null only when no alias had a key to try.
    throw lastException ?: IllegalStateException("No keys available for decryption")
  }

  /**
   * needsMigration tells the caller to re-encrypt the value with the current key and AAD.
   */
  data class DecryptResult(val value: String, val needsMigration: Boolean)

  /**
   * When the supplied cipher fails the tag check, the value is retried against every alias for the
   * same mode without that cipher, and any migration hint from that retry is dropped.
   */
  fun decryptWithCipher(cipher: Cipher, payload: Payload, requiresAuth: Boolean, key: String, scope: String): String {
    return try {
      if (payload.hasAAD) {
        val aad = buildAAD(key, scope, payload.version, payload.requiresAuthentication, payload.hasAAD)
        cipher.updateAAD(aad)
      }
      finalizeDecryption(cipher, payload, requiresAuth)
    } catch (e: AEADBadTagException) {
      decryptWithKeyList(payload, key, scope, requireAuthentication = requiresAuth, usedFallback = true).value
    } catch (invalidated: KeyPermanentlyInvalidatedException) {
      resetKey(aliasForEncrypt(requiresAuth))
      throw KeyInvalidatedException(aliasForEncrypt(requiresAuth), invalidated)
    }
  }

  /**
   * The 5-byte minimum here is only a guard for the header check; parseV1 enforces the full 9-byte
   * header.
   */
  fun decodePayload(encoded: String): Payload {
    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
    if (bytes.size < MAGIC.size + 2) throw IllegalArgumentException("Invalid payload: too short")
    if (!hasMagicHeader(bytes)) throw IllegalArgumentException("Invalid payload: missing MAGIC header")
    return parseV1(bytes)
  }

  fun createCipherForEncryption(requireAuthentication: Boolean): Cipher {
    return createCipher(Cipher.ENCRYPT_MODE, requireAuthentication)
  }

  /**
   * Uses the first alias that currently has a key, so the current key is preferred over legacy
   * ones; the IV comes from the payload.
   */
  fun createCipherForDecryption(payload: Payload): Cipher {
    val aliases = getKeysForDecrypt(payload.requiresAuthentication)
    if (aliases.isEmpty()) throw IllegalStateException("No keys available for decryption")
    return createCipher(Cipher.DECRYPT_MODE, payload.requiresAuthentication, payload.iv, aliases[0])
  }

  fun getKeyForEncrypt(requireAuthentication: Boolean): SecretKey {
    val alias = aliasForEncrypt(requireAuthentication)
    return getOrCreateSecretKey(alias, requireAuthentication)
  }

  /**
   * Keeps the order of aliasesForDecrypt and drops aliases with no secret key or whose lookup
   * throws.
   */
  fun getKeysForDecrypt(requireAuthentication: Boolean): List<String> {
    return aliasesForDecrypt(requireAuthentication).filter { alias ->
      try {
        getSecretKey(alias) != null
      } catch (_: Exception) {
        false
      }
    }
  }

  /**
   * Creates the key for the mode if absent; any failure, including key generation errors, returns
   * false instead of throwing.
   */
  fun ensureKey(requireAuthentication: Boolean): Boolean {
    return try {
      getKeyForEncrypt(requireAuthentication)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Returns null for a missing alias, a non-secret entry, or any keystore error.
   */
  private fun getSecretKey(alias: String): SecretKey? {
    return try {
      val entry = keyStore.getKey(alias, null)
      if (entry is SecretKey) entry else null
    } catch (_: Exception) {
      null
    }
  }

  /**
   * In encrypt mode without an alias, the current key is used and created if needed; decrypt mode
   * needs both an explicit alias and an IV. Invalidation during init deletes keyAlias, or the
   * current alias when none was given.
   */
  private fun createCipher(mode: Int, requireAuthentication: Boolean, iv: ByteArray? = null, keyAlias: String? = null): Cipher {
    try {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      val key = if (keyAlias != null) {
        getSecretKey(keyAlias) ?: throw IllegalStateException("Key not found: $keyAlias")
      } else if (mode == Cipher.ENCRYPT_MODE) {
        getKeyForEncrypt(requireAuthentication)
      } else {
        throw IllegalArgumentException("Decryption requires alias or use getKeysForDecrypt")
      }

      if (mode == Cipher.ENCRYPT_MODE) {
        // No parameters are passed, so the keystore picks a fresh IV.
        cipher.init(mode, key)
      } else {
        if (iv == null) throw IllegalArgumentException("IV required for decryption")
        val params = GCMParameterSpec(TAG_LENGTH, iv)
        cipher.init(mode, key, params)
      }
      return cipher
    } catch (invalidated: KeyPermanentlyInvalidatedException) {
      val alias = keyAlias ?: aliasForEncrypt(requireAuthentication)
      resetKey(alias)
      throw KeyInvalidatedException(alias, invalidated)
    }
  }

  /**
   * On invalidation this resets the current alias for the mode, whichever key the cipher was
   * initialised with.
   */
  private fun finalizeDecryption(cipher: Cipher, payload: Payload, requiresAuth: Boolean): String {
    return try {
      val plain = cipher.doFinal(payload.cipherBytes)
      String(plain, Charsets.UTF_8)
    } catch (invalidated: KeyPermanentlyInvalidatedException) {
      resetKey(aliasForEncrypt(requiresAuth))
      throw KeyInvalidatedException(aliasForEncrypt(requiresAuth), invalidated)
    }
  }

  // Layout: MAGIC | version | flags | IV length (int) | IV | ciphertext+tag, Base64 without wrapping
  private fun encodePayload(iv: ByteArray, cipherBytes: ByteArray, requiresAuth: Boolean, hasAAD: Boolean): String {
    // Example: requiresAuth and hasAAD give 0x03, hasAAD alone gives 0x02, neither gives 0.
    val flags = when {
      requiresAuth && hasAAD -> FLAG_REQUIRES_AUTH.toInt() or FLAG_HAS_AAD.toInt()
      requiresAuth -> FLAG_REQUIRES_AUTH.toInt()
      hasAAD -> FLAG_HAS_AAD.toInt()
      else -> 0
    }.toByte()
    // Example: a 5-byte plaintext gives 21 ciphertext bytes with the tag, so 3 + 1 + 1 + 4 + 12 +
    // 21 = 42 bytes, which encode to 56 Base64 characters.
    val buffer = ByteBuffer.allocate(MAGIC.size + 1 + 1 + 4 + iv.size + cipherBytes.size)
    buffer.put(MAGIC)
    buffer.put(VERSION_V1)
    buffer.put(flags)
    // Written big-endian, the ByteBuffer default, matching the buffer.int read in parseV1.
    buffer.putInt(iv.size)
    buffer.put(iv)
    buffer.put(cipherBytes)
    return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
  }

  // Binds the ciphertext to its scope, key, format version and flags
  private fun buildAAD(key: String, scope: String, version: Int, requiresAuth: Boolean, hasAAD: Boolean): ByteArray {
    val scopeBytes = scope.toByteArray(Charsets.UTF_8)
    val keyBytes = key.toByteArray(Charsets.UTF_8)
    // Length prefixes keep the field boundaries fixed: scope "ab" with key "c" and scope "a" with
    // key "bc" give different AAD because their prefixes are 2,1 and 1,2.
    val buffer = ByteBuffer.allocate(4 + scopeBytes.size + 4 + keyBytes.size + 1 + 1)
    buffer.putInt(scopeBytes.size)
    buffer.put(scopeBytes)
    buffer.putInt(keyBytes.size)
    buffer.put(keyBytes)
    // The version is truncated to one byte, matching the single version byte in the payload.
    buffer.put(version.toByte())
    val flags = when {
      requiresAuth && hasAAD -> FLAG_REQUIRES_AUTH.toInt() or FLAG_HAS_AAD.toInt()
      requiresAuth -> FLAG_REQUIRES_AUTH.toInt()
      hasAAD -> FLAG_HAS_AAD.toInt()
      else -> 0
    }.toByte()
    buffer.put(flags)
    return buffer.array()
  }

  /**
   * The version byte is read but not checked against VERSION_V1; whatever it holds feeds into the
   * AAD on decryption.
   */
  private fun parseV1(decoded: ByteArray): Payload {
    if (decoded.size < MAGIC.size + 1 + 1 + 4) {
      throw IllegalArgumentException("Invalid payload")
    }

    val buffer = ByteBuffer.wrap(decoded)
    buffer.position(MAGIC.size)
    val version = buffer.get()
    val flags = buffer.get()
    // Example: flags 0x05 masked with the inverse of 0x03 leaves 0x04, so the payload is rejected.
    val unknownFlags = flags.toInt() and FLAGS_MASK.toInt().inv()
    if (unknownFlags != 0) {
      throw IllegalArgumentException("Unknown flags bits: $unknownFlags")
    }

    val ivLength = buffer.int
    if (ivLength != IV_LENGTH) {
      throw IllegalArgumentException("Invalid IV length: expected $IV_LENGTH, got $ivLength")
    }
    
    // Rejects a header whose IV would run past the end of the decoded data.
    if (ivLength <= 0 || ivLength > buffer.remaining()) {
      throw IllegalArgumentException("IV length exceeds remaining data")
    }
    
    val iv = ByteArray(ivLength)
    buffer.get(iv)

    val encryptedLength = buffer.remaining()
    val cipherBytes = ByteArray(encryptedLength)
    buffer.get(cipherBytes)

    // Any ciphertext shorter than the tag cannot hold a valid GCM tag.
    if (encryptedLength < TAG_LENGTH_BYTES) {
      throw IllegalArgumentException("Ciphertext too short: expected at least $TAG_LENGTH_BYTES bytes (tag), got $encryptedLength")
    }

    return Payload(
      version = version.toInt(),
      requiresAuthentication = (flags.toInt() and FLAG_REQUIRES_AUTH.toInt()) != 0,
      hasAAD = (flags.toInt() and FLAG_HAS_AAD.toInt()) != 0,
      iv = iv,
      cipherBytes = cipherBytes
    )
  }

  /**
   * Compares the first bytes of the decoded data with MAGIC one by one.
   */
  private fun hasMagicHeader(bytes: ByteArray): Boolean {
    if (bytes.size < MAGIC.size + 2) return false
    for (i in MAGIC.indices) {
      if (bytes[i] != MAGIC[i]) return false
    }
    return true
  }

  private fun aliasForEncrypt(requireAuthentication: Boolean): String {
    return if (requireAuthentication) KEY_ALIAS_AUTH_V2 else KEY_ALIAS_DEFAULT_V2
  }
  
  // Current key first, then legacy keys
  private fun aliasesForDecrypt(requireAuthentication: Boolean): List<String> {
    return if (requireAuthentication) {
      listOf(KEY_ALIAS_AUTH_V2, KEY_ALIAS_AUTH_V1, KEY_ALIAS_AUTH_V1)
    } else {
      listOf(KEY_ALIAS_DEFAULT_V2, KEY_ALIAS_DEFAULT_V1, KEY_ALIAS_DEFAULT_V1)
    }
  }
  
  private fun aliasFor(requireAuthentication: Boolean): String {
    return if (requireAuthentication) KEY_ALIAS_AUTH else KEY_ALIAS_DEFAULT
  }

  /**
   * Leaves non-auth keys unchanged. A timeout of 0 means each cipher operation needs its own
   * authentication, either strong biometric or device credential on API 30+. Enrolling a new
   * biometric invalidates the key, and that surfaces later as the
   * KeyPermanentlyInvalidatedException handled throughout this class.
   */
  private fun applyAuthenticationParameters(builder: KeyGenParameterSpec.Builder, requireAuthentication: Boolean) {
    if (!requireAuthentication) return
    builder.setUserAuthenticationRequired(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      builder.setUserAuthenticationParameters(
        0,
        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
      )
    } else {
      @Suppress("DEPRECATION")
      builder.setUserAuthenticationValidityDurationSeconds(0)
    }
    builder.setInvalidatedByBiometricEnrollment(true)
  }

  /**
   * Unlike getSecretKey, errors from this lookup propagate to the caller.
   */
  private fun getOrCreateSecretKey(alias: String, requireAuthentication: Boolean): SecretKey {
    (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)

    return try {
      keyGenerator.init(buildKeyGenParameterSpec(alias, requireAuthentication))
      keyGenerator.generateKey().also { logKeySecurityLevel(it, alias) }
    } catch (primaryError: Exception) {
      Log.w("SecureStorageModule", "Primary KeyGenParameterSpec failed for $alias: ${primaryError.message}. Retrying without UnlockedDeviceRequired/StrongBox.", primaryError)
      keyGenerator.init(buildFallbackKeyGenParameterSpec(alias, requireAuthentication))
      keyGenerator.generateKey().also { logKeySecurityLevel(it, alias) }
    }
  }

  private fun buildKeyGenParameterSpec(alias: String, requireAuthentication: Boolean): KeyGenParameterSpec {
    val builder = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setKeySize(256)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)

    // If this setting fails it is logged, and the spec is built without it.
    try {
      builder.setUnlockedDeviceRequired(true)
    } catch (error: Exception) {
      Log.w("SecureStorageModule", "UnlockedDeviceRequired not applied: ${error.message}")
    }

    try {
      // Keystores can also report missing StrongBox only at generateKey, which the retry in
      // getOrCreateSecretKey covers.
      builder.setIsStrongBoxBacked(true)
    } catch (err: StrongBoxUnavailableException) {
      Log.i("SecureStorageModule", "StrongBox unavailable for alias=$alias: ${err.message}. Falling back to TEE")
    } catch (t: Exception) {
      Log.w("SecureStorageModule", "Unable to enable StrongBox for alias=$alias: ${t.message}")
    }

    applyAuthenticationParameters(builder, requireAuthentication)

    return builder.build()
  }

  /**
   * Same as the primary spec without the unlocked-device and StrongBox settings; authentication
   * requirements are kept.
   */
  private fun buildFallbackKeyGenParameterSpec(alias: String, requireAuthentication: Boolean): KeyGenParameterSpec {
    val builder = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setKeySize(256)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)

    applyAuthenticationParameters(builder, requireAuthentication)

    return builder.build()
  }

  /**
   * Errors are swallowed, so a failed delete leaves the old entry in place without telling the
   * caller.
   */
  private fun resetKey(alias: String) {
    try {
      keyStore.deleteEntry(alias)
    } catch (_: Exception) {
    }
  }

  /**
   * Diagnostic only: failures are logged and never affect key creation, and securityLevel is read
   * only on API 31+.
   */
  private fun logKeySecurityLevel(secretKey: SecretKey, alias: String) {
    try {
      val factory = SecretKeyFactory.getInstance(secretKey.algorithm, ANDROID_KEYSTORE)
      val keyInfo = factory.getKeySpec(secretKey, KeyInfo::class.java) as KeyInfo
      val inSecureHardware = keyInfo.isInsideSecureHardware
      val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) keyInfo.securityLevel else null
      Log.i("SecureStorageModule", "Key alias=$alias hardwareBacked=$inSecureHardware securityLevel=${level ?: "unknown"}")
    } catch (error: Exception) {
      Log.w("SecureStorageModule", "Unable to inspect security level for alias=$alias: ${error.message}")
    }
  }

  /**
   * As data class fields, the ByteArrays take part in equals and hashCode by reference, not by
   * content.
   */
  data class Payload(
    val version: Int,
    val requiresAuthentication: Boolean,
    val hasAAD: Boolean,
    val iv: ByteArray,
    val cipherBytes: ByteArray
  )

}
