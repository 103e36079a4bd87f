package com.cydatec.nssecurestorage

/**
 * Exception thrown when a Keystore key has been permanently invalidated
 * and can no longer decrypt existing data.
 */
internal class KeyInvalidatedException(
    val alias: String,
    cause: Throwable,
) : Exception("Key $alias permanently invalidated", cause)
