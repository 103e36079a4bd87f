package com.cydatec.nssecurestorage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidkeystore.AndroidKeyStoreProvider
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageModuleTest {

  private val vault = mapOf("scope" to "vault")
  private val other = mapOf("scope" to "other")
  private lateinit var keyStore: KeyStore
  private lateinit var legacyKey: SecretKey

  @Before
  fun setUp() {
    // The host's part: a device's framework installs the Android Keystore at process start.
    AndroidKeyStoreProvider.install()
    keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Each run replaces the key under the legacy alias, so legacy payloads built in a test always
    // match the current key.
    legacyKey = KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
      init(
        KeyGenParameterSpec.Builder("rn_secure_storage_master_key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256).build()
      )
    }.generateKey()
    // Clears the null-options scope and the three named scopes that tests write into, so no entry
    // leaks into a later test.
    listOf(null, vault, other, mapOf("scope" to "ks")).forEach { SecureStorageModule.clear(it) }
  }

  /** The module keeps the first Application it found, for the whole JVM; raw entries go there. */
  private val moduleContext: Context
    get() = SecureStorageModule::class.java.getDeclaredField("appContext")
      .apply { isAccessible = true }.get(null) as Context

  /**
   * Same file-name pattern the module uses, so entries written here are read back as if the module
   * had stored them.
   */
  private fun prefs(scope: String): SharedPreferences =
    moduleContext.getSharedPreferences("rn_secure_storage_$scope", Context.MODE_PRIVATE)

  /** A value as a legacy build wrote it: legacy alias, no AAD, flags 0. */
  private fun legacyPayload(plain: String, magic: String = "RNS", flags: Int = 0, ivLength: Int = 12): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The IV bytes are 0, 1, ..., ivLength-1; a fixed IV keeps payloads predictable.
    cipher.init(Cipher.ENCRYPT_MODE, legacyKey, GCMParameterSpec(128, ByteArray(ivLength) { it.toByte() }))
    val cipherBytes = cipher.doFinal(plain.toByteArray())
    // For "v" with a 12-byte IV: 3 + 1 + 1 + 4 + 12 + (1 byte of text + 16 bytes of tag) = 38
    // bytes. magic must encode to exactly three bytes, or the buffer overflows.
    return ByteBuffer.allocate(3 + 1 + 1 + 4 + ivLength + cipherBytes.size)
      .put(magic.toByteArray()).put(1).put(flags.toByte()).putInt(ivLength).put(cipher.iv).put(cipherBytes).array()
  }

  private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Test
  fun storeThenRead() {
    assertTrue(SecureStorageModule.setItem("token", "abc123", null))
    assertEquals("abc123", SecureStorageModule.getItem("token", null))
    assertNull(SecureStorageModule.getItem("missing", null))
  }

  @Test
  fun removeItem() {
    SecureStorageModule.setItem("token", "abc123", null)
    assertTrue(SecureStorageModule.removeItem("token", null))
    assertNull(SecureStorageModule.getItem("token", null))
  }

  @Test
  fun getAllKeysListsTheScope() {
    SecureStorageModule.setItem("a", "1", vault)
    SecureStorageModule.setItem("b", "2", vault)
    SecureStorageModule.setItem("c", "3", other)
    // Compared as a set because the order of getAllKeys is not asserted.
    assertEquals(setOf("a", "b"), SecureStorageModule.getAllKeys(vault).toSet())
  }

  @Test
  fun clearLeavesOtherScopes() {
    SecureStorageModule.setItem("a", "1", vault)
    SecureStorageModule.setItem("b", "2", other)
    assertTrue(SecureStorageModule.clear(vault))
    assertTrue(SecureStorageModule.getAllKeys(vault).isEmpty())
    assertEquals("2", SecureStorageModule.getItem("b", other))
  }

  @Test
  fun isAvailableMakesBothKeys() {
    // With both aliases deleted, the test shows isAvailable creates the plain key and the auth key
    // again.
    keyStore.deleteEntry("rn_secure_storage_master_key_v2")
    keyStore.deleteEntry("rn_secure_storage_master_key_auth_v2")
    assertTrue(SecureStorageModule.isAvailable())
    assertTrue(keyStore.containsAlias("rn_secure_storage_master_key_v2"))
    assertTrue(keyStore.containsAlias("rn_secure_storage_master_key_auth_v2"))
  }

  @Test
  fun scopeIsScopeThenKeychainServiceThenPackageName() {
    SecureStorageModule.setItem("a", "1", mapOf("scope" to "vault", "keychainService" to "ks"))
    // A blank scope falls through to keychainService.
    SecureStorageModule.setItem("b", "2", mapOf("scope" to " ", "keychainService" to "ks"))
    // An empty scope and a blank keychainService fall through to the package name.
    SecureStorageModule.setItem("c", "3", mapOf("scope" to "", "keychainService" to " "))
    assertEquals(listOf("a"), SecureStorageModule.getAllKeys(vault))
    assertEquals(listOf("b"), SecureStorageModule.getAllKeys(mapOf("scope" to "ks")))
    assertEquals("3", SecureStorageModule.getItem("c", mapOf("scope" to moduleContext.packageName)))
  }

  @Test
  fun valueDoesNotOpenUnderAnotherScopeOfTheSameFile() {
    // The test's claim is that "my vault" and "my_vault" share a file, so the scope string itself,
    // not only the file, decides whether a value opens.
    SecureStorageModule.setItem("a", "1", mapOf("scope" to "my vault"))
    assertNull(SecureStorageModule.getItem("a", mapOf("scope" to "my_vault")))
    assertTrue(SecureStorageModule.getAllKeys(mapOf("scope" to "my_vault")).isEmpty())
  }

  @Test
  fun invalidPayloadReadsNullAndIsRemoved() {
    // An empty plaintext leaves only the 16-byte tag; cutting one byte leaves 15.
    val short = legacyPayload("")
    val cases = mapOf(
      "notBase64" to "not base64 !",
      "noHeader" to encode(legacyPayload("v", magic = "XYZ")),
      "unknownFlag" to encode(legacyPayload("v", flags = 0x04)),
      "ivLength" to encode(legacyPayload("v", ivLength = 16)),
      "shortCiphertext" to encode(short.copyOf(short.size - 1)),
    )
    val prefs = prefs("vault")
    // commit() writes synchronously, so the reads below see these entries.
    cases.forEach { (key, value) -> prefs.edit().putString(key, value).commit() }
    cases.keys.forEach { assertNull(it, SecureStorageModule.getItem(it, vault)) }
    // Each failed read removes its entry, so nothing is left to list.
    assertTrue(SecureStorageModule.getAllKeys(vault).isEmpty())
  }

  @Test
  fun authenticatedEntryStaysAndOpensWithItsCipher() {
    val helper = CryptoHelper(moduleContext)
    // The true flag marks the entry as needing authentication; its cipher comes from the helper,
    // not from a prompt.
    val encoded = helper.encryptWithCipher(helper.createCipherForEncryption(true), "secret", true, "pin", "vault")
    prefs("vault").edit().putString("pin", encoded).commit()

    // Without a prompt the read gives null, yet the entry stays listed.
    assertNull(SecureStorageModule.getItem("pin", vault))
    assertEquals(listOf("pin"), SecureStorageModule.getAllKeys(vault))
    val payload = helper.decodePayload(encoded)
    assertEquals("secret", helper.decryptWithCipher(helper.createCipherForDecryption(payload), payload, true, "pin", "vault"))
  }

  @Test
  fun legacyValueOpensAndAsksForMigration() {
    val encoded = encode(legacyPayload("old"))
    prefs(moduleContext.packageName).edit().putString("old", encoded).commit()
    assertEquals("old", SecureStorageModule.getItem("old", null))

    val helper = CryptoHelper(moduleContext)
    val payload = helper.decodePayload(encoded)
    // Ensures the v2 key exists before the migration checks.
    assertTrue(SecureStorageModule.isAvailable())
    // needsMigration follows isAsync: true here, false on the next line.
    assertTrue(helper.decryptWithoutPromptWithMigration(payload, "old", "any", isAsync = true).needsMigration)
    assertFalse(helper.decryptWithoutPromptWithMigration(payload, "old", "any", isAsync = false).needsMigration)
    // Even with the v2 key gone, the legacy value still opens and still asks for migration.
    keyStore.deleteEntry("rn_secure_storage_master_key_v2")
    val result = helper.decryptWithoutPromptWithMigration(payload, "old", "any", isAsync = true)
    assertEquals("old", result.value)
    assertTrue(result.needsMigration)
  }
}
