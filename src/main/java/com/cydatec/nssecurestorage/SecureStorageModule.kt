/*
 * Stores string values encrypted in per-scope SharedPreferences files and exposes static calls
 * that never throw; failure comes back as false, null or an empty list. Each call resolves a scope
 * from the options map. That scope names the preferences file and is also passed to CryptoHelper
 * with the key when encrypting and decrypting. Reads decode the stored payload, skip entries that
 * need authentication, and delete entries that fail to decrypt. When CryptoHelper reports a
 * permanently invalidated Keystore key, every entry of the matching kind (authenticated or not) is
 * purged from the default-scope file. The application context is found lazily by reflection and
 * then shared by all calls.
 */
package com.cydatec.nssecurestorage

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.AEADBadTagException

class SecureStorageModule {

        companion object {
                /**
                 * Exposed as a plain static field, and reused as the log tag.
                 */
                @JvmField val NAME = "SecureStorageModule"
                private val TAG = NAME

                /**
                 * Volatile so that a context published by one thread inside the synchronized block
                 * is seen fully by threads that check it without taking the lock.
                 */
                @Volatile private var appContext: Context? = null

                /**
                 * Double-checked lazy lookup: the outer null check avoids locking once the context
                 * is set, and the inner check stops a second thread that waited on the lock from
                 * repeating the reflection.
                 */
                private val context: Context
                        get() {
                                if (appContext == null) {
                                        synchronized(this) {
                                                if (appContext == null) {
                                                        try {
                                                                // Reflection on ActivityThread.currentApplication()
                                                                // lets this class find the Application without any
                                                                // caller passing a Context in.
                                                                val activityThreadClass =
                                                                        Class.forName(
                                                                                "android.app.ActivityThread"
                                                                        )
                                                                val currentApplicationMethod =
                                                                        activityThreadClass
                                                                                .getMethod(
                                                                                        "currentApplication"
                                                                                )
                                                                val application =
                                                                        currentApplicationMethod.invoke(
                                                                                null
                                                                        ) as
                                                                                Application
                                                                appContext =
                                                                        application
                                                                                .applicationContext
                                                        } catch (e: Exception) {
                                                                // Any reflection failure, including a null or
                                                                // non-Application result failing the cast, becomes
                                                                // an unchecked exception. Each public method's catch
                                                                // block turns it into its failure value.
                                                                throw RuntimeException(
                                                                        "Failed to get application context",
                                                                        e
                                                                )
                                                        }
                                                }
                                        }
                                }
                                // Non-null here, because every path that leaves appContext null
                                // has already thrown.
                                return appContext!!
                        }

                /**
                 * Lazy, so resolving the context and building CryptoHelper waits until the first
                 * call that encrypts, decrypts or checks keys.
                 */
                private val cryptoHelper by lazy { CryptoHelper(context) }

                /**
                 * Minimal string store that the encryption code writes through, so it never
                 * touches SharedPreferences directly.
                 */
                private interface StorageBackend {
                        fun getString(key: String, defaultValue: String?): String?

                        fun putString(key: String, value: String): Boolean

                        fun remove(key: String): Boolean

                        fun clear(): Boolean

                        fun getAllKeys(): Set<String>
                }

                /**
                 * Every write uses commit(), which writes synchronously and returns whether it
                 * succeeded. Callers depend on that Boolean to detect failed writes.
                 */
                private class SharedPreferencesBackend(private val prefs: SharedPreferences) :
                        StorageBackend {
                        override fun getString(key: String, defaultValue: String?): String? =
                                prefs.getString(key, defaultValue)

                        override fun putString(key: String, value: String): Boolean =
                                prefs.edit().putString(key, value).commit()

                        override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()

                        override fun clear(): Boolean = prefs.edit().clear().commit()

                        /**
                         * Returns only the key set of the stored map. Values are read separately
                         * through getString.
                         */
                        override fun getAllKeys(): Set<String> = prefs.all.keys
                }

                // Per-key locks, created on demand
                private val migrationLocks = ConcurrentHashMap<String, ReentrantLock>()

                /**
                 * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers asking for
                 * the same key always receive the same lock instance.
                 */
                private fun getMigrationLock(key: String): ReentrantLock {
                        return migrationLocks.computeIfAbsent(key) { ReentrantLock() }
                }

                /**
                 * Returns null when options is not a Map. Values of any type are stringified, so a
                 * number 5 gives "5".
                 */
                private fun getOptionString(options: Any?, key: String): String? {
                        if (options !is Map<*, *>) return null
                        return options[key]?.toString()
                }

                private fun getScopeForAAD(options: Any?): String {
                        // Tries "scope" first, then "keychainService", then the package name, and
                        // skips blank strings. For example, {scope=" ", keychainService="vault"}
                        // yields "vault", and null options yield the package name.
                        return getOptionString(options, "scope")?.takeIf { it.isNotBlank() }
                                ?: getOptionString(options, "keychainService")?.takeIf { it.isNotBlank() }
                                ?: context.packageName
                }

                private fun getPreferencesName(options: Any?): String {
                        val scope = getScopeForAAD(options)
                        // Turns every character outside letters, digits, dot, underscore and
                        // hyphen into an underscore. For example, scope "my vault/1" gives the
                        // file "rn_secure_storage_my_vault_1". Two different scopes can therefore
                        // map to the same file.
                        val safeScope = scope.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        return "rn_secure_storage_$safeScope"
                }

                private fun getSharedPreferences(options: Any?): SharedPreferences {
                        val name = getPreferencesName(options)
                        // MODE_PRIVATE keeps the file readable only by this app's UID.
                        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
                }

                /**
                 * A new wrapper is built on every call. The SharedPreferences object itself comes
                 * from Context, which caches it by name.
                 */
                private fun getStorageBackend(options: Any?): StorageBackend =
                        SharedPreferencesBackend(getSharedPreferences(options))

                @Throws(IOException::class)
                private fun persistEncodedValue(key: String, encoded: String, backend: StorageBackend) {
                        // putString returns commit()'s result. A false result becomes an
                        // IOException so the caller's catch block handles it like any other
                        // failure.
                        val success = backend.putString(key, encoded)
                        if (!success) {
                                throw IOException("Failed to persist encrypted value for key=$key")
                        }
                }

                /**
                 * Deletes the entry so the same bad payload is not decoded again on later reads. A
                 * failed removal is only logged, so the caller still returns null.
                 */
                private fun handleCorruptedEntry(key: String, cause: Exception, backend: StorageBackend) {
                        Log.w(TAG, "Failed to decrypt value for key=$key. Removing corrupted entry. ${cause.message}")
                        try {
                                val removed = backend.remove(key)
                                if (!removed) {
                                        Log.w(TAG, "Failed to remove corrupted entry for key=$key: remove() returned false")
                                }
                        } catch (ex: Exception) {
                                Log.w(TAG, "Failed to remove corrupted entry for key=$key: ${ex.message}")
                        }
                }

                private fun handleKeyInvalidation(e: KeyInvalidatedException) {
                        Log.w(
                                TAG,
                                "Keystore key ${e.alias} invalidated: ${e.message}. " +
                                        "Clearing entries for key system."
                                , e
                        )

                        // Only clear entries related to this specific key system
                        try {
                                // Always scans the default-scope file (null options), whatever
                                // scope the failing call used.
                                val backend = getStorageBackend(null)
                                val allKeys = backend.getAllKeys()
                                var clearedCount = 0
                                // An alias containing "_auth" selects entries whose payload
                                // requires authentication. Any other alias selects entries that do
                                // not. For example, alias "k_auth" removes only authenticated
                                // entries and leaves the rest.
                                val isAuthKey = e.alias.contains("_auth")

                                for (key in allKeys) {
                                        // Keys whose value is missing are skipped. Entries that
                                        // cannot be decoded land in the empty catch below and are
                                        // kept.
                                        val encoded = backend.getString(key, null) ?: continue
                                        try {
                                                val payload = cryptoHelper.decodePayload(encoded)
                                                val shouldRemove = (isAuthKey && payload.requiresAuthentication) ||
                                                                (!isAuthKey && !payload.requiresAuthentication)
                                                // Counts only removals that commit() reported as
                                                // successful.
                                                if (shouldRemove && backend.remove(key)) {
                                                        clearedCount++
                                                }
                                        } catch (ignored: Exception) {
                                                // Ignore per-entry parsing failures
                                        }
                                }
                                Log.i(
                                        TAG,
                                        "Removed $clearedCount entries after key invalidation (alias=${e.alias}, isAuthKey=$isAuthKey)"
                                )
                        } catch (clearEx: Exception) {
                                Log.e(TAG, "Failed to clear entries after key invalidation: ${clearEx.message}")
                        }
                }

                private fun putEncryptedValue(
                        key: String,
                        value: String,
                        backend: StorageBackend,
                        options: Any? = null
                ) {
                        try {
                                // The same scope string must be supplied at read time, because
                                // readDecryptedValue passes getScopeForAAD(options) along with the
                                // key to decryption.
                                val scope = getScopeForAAD(options)
                                val encoded = cryptoHelper.encryptWithDefaultKey(value, key, scope)
                                persistEncodedValue(key, encoded, backend)
                        } catch (e: KeyInvalidatedException) {
                                handleKeyInvalidation(e)
                                // Re-thrown after the purge so that setItemSync catches it and
                                // returns false.
                                throw e // Re-throw so caller knows operation failed
                        }
                }

                private fun readDecryptedValue(
                        key: String,
                        backend: StorageBackend,
                        options: Any? = null
                ): String? {
                        // A missing key returns null without touching CryptoHelper.
                        val encoded = backend.getString(key, null) ?: return null
                        return try {
                                val payload = cryptoHelper.decodePayload(encoded)
                                // Authenticated entries are neither decrypted nor deleted. They
                                // just read as null from this synchronous path.
                                if (payload.requiresAuthentication) {
                                        Log.w(
                                                TAG,
                                                "Value for key=$key requires authentication and cannot be read synchronously"
                                        )
                                        null
                                } else {
                                        val scope = getScopeForAAD(options)
                                        cryptoHelper.decryptWithoutPrompt(payload, key, scope)
                                }
                        } catch (e: AEADBadTagException) {
                                handleCorruptedEntry(key, e, backend)
                                null
                        } catch (e: KeyInvalidatedException) {
                                handleKeyInvalidation(e)
                                null
                        } catch (e: Exception) {
                                handleCorruptedEntry(key, e, backend)
                                null
                        }
                }

                @JvmStatic
                @JvmOverloads
                fun setItemSync(key: String, value: String, options: Any? = null): Boolean {
                        // Returns true only when encryption and commit() both succeed. Every
                        // exception, including a key invalidation after its purge, is logged and
                        // yields false.
                        return try {
                                val backend = getStorageBackend(options)
                                putEncryptedValue(key, value, backend, options)
                                true
                        } catch (e: Exception) {
                                Log.e(TAG, "setItemSync failed for key=$key: ${e.message}", e)
                                false
                        }
                }

                @JvmStatic
                @JvmOverloads
                fun getItemSync(key: String, options: Any? = null): String? {
                        // Null can mean a missing key, an authenticated entry, a corrupt entry
                        // that was just deleted, or an internal failure. Callers cannot tell these
                        // cases apart.
                        return try {
                                val backend = getStorageBackend(options)
                                readDecryptedValue(key, backend, options)
                        } catch (e: Exception) {
                                Log.e(TAG, "getItemSync failed for key=$key: ${e.message}", e)
                                null
                        }
                }

                @JvmStatic
                @JvmOverloads
                fun removeItemSync(key: String, options: Any? = null): Boolean {
                        return try {
                                val backend = getStorageBackend(options)
                                // Goes straight to the backend without CryptoHelper, so removal
                                // works even when the entry cannot be decrypted.
                                val success = backend.remove(key)
                                if (!success) {
                                        throw IOException("Failed to remove key=$key")
                                }
                                true
                        } catch (e: Exception) {
                                Log.e(TAG, "removeItemSync failed for key=$key: ${e.message}", e)
                                false
                        }
                }

                @JvmStatic
                @JvmOverloads
                fun getAllKeysSync(options: Any? = null): ArrayList<String> {
                        // Lists every key in the scope's file, including entries that would read
                        // as null. The result is a fresh ArrayList.
                        return try {
                                val backend = getStorageBackend(options)
                                ArrayList(backend.getAllKeys())
                        } catch (e: Exception) {
                                Log.e(TAG, "getAllKeysSync failed: ${e.message}", e)
                                ArrayList()
                        }
                }

                @JvmStatic
                fun isAvailableSync(): Boolean {
                        return try {
                                // Checks the non-authenticated key first. Because &&
                                // short-circuits, the authenticated key is not checked when the
                                // first check returns false.
                                cryptoHelper.ensureKey(false) && cryptoHelper.ensureKey(true)
                        } catch (e: Exception) {
                                Log.e(TAG, "isAvailableSync failed: ${e.message}", e)
                                false
                        }
                }

                @JvmStatic
                @JvmOverloads
                fun clearSync(options: Any? = null): Boolean {
                        return try {
                                // Clears only the file for the resolved scope. Other scopes' files
                                // are left as they are.
                                val backend = getStorageBackend(options)
                                val success = backend.clear()
                                if (!success) {
                                        throw IOException("Failed to clear secure storage")
                                }
                                true
                        } catch (e: Exception) {
                                Log.e(TAG, "clearSync failed: ${e.message}", e)
                                false
                        }
                }

                // Async aliases
                @JvmStatic @JvmOverloads fun setItem(key: String, value: String, options: Any? = null) = setItemSync(key, value, options)
                /**
                 * Like the other aliases, this delegates directly to the synchronous method, so it
                 * runs on the caller's thread and returns the same value.
                 */
                @JvmStatic @JvmOverloads fun getItem(key: String, options: Any? = null) = getItemSync(key, options)
                @JvmStatic @JvmOverloads fun removeItem(key: String, options: Any? = null) = removeItemSync(key, options)
                @JvmStatic @JvmOverloads fun getAllKeys(options: Any? = null) = getAllKeysSync(options)
                @JvmStatic fun isAvailable() = isAvailableSync()
                @JvmStatic @JvmOverloads fun clear(options: Any? = null) = clearSync(options)
        }
}
