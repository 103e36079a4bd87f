/*
 * The start: does the app's part under Robolectric and calls the library as an app's code would.
 * Run with `mvn -q test -Dtest=Example`.
 */
package example

import androidkeystore.AndroidKeyStoreProvider
import com.cydatec.nssecurestorage.SecureStorageModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {

  @Test
  fun run() {
    // On a device the framework installs the Android Keystore when the process starts.
    AndroidKeyStoreProvider.install()
    val vault = mapOf("scope" to "vault")

    println("isAvailable: " + SecureStorageModule.isAvailable())
    println("setItem token: " + SecureStorageModule.setItem("token", "abc123"))
    println("setItem user: " + SecureStorageModule.setItem("user", "ada"))
    println("setItem pin (vault): " + SecureStorageModule.setItem("pin", "4321", vault))
    println("getItem token: " + SecureStorageModule.getItem("token"))
    println("getItem user: " + SecureStorageModule.getItem("user"))
    println("getItem pin (vault): " + SecureStorageModule.getItem("pin", vault))
    println("getItem missing: " + SecureStorageModule.getItem("missing"))
    println("getAllKeys: " + SecureStorageModule.getAllKeys())
    println("getAllKeys (vault): " + SecureStorageModule.getAllKeys(vault))
    println("removeItem user: " + SecureStorageModule.removeItem("user"))
    println("getAllKeys after remove: " + SecureStorageModule.getAllKeys())
    println("clear (vault): " + SecureStorageModule.clear(vault))
    println("getAllKeys (vault) after clear: " + SecureStorageModule.getAllKeys(vault))
  }
}
