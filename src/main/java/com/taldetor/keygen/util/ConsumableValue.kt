/*
 * Wraps a value that consume returns once; later calls return null.
 */
package com.taldetor.keygen.util

open class ConsumableValue<T>(private val value: T) {
    private var consumed = false

    fun consume(): T? {
        if (consumed) {
            return null
        }

        consumed = true
        return value
    }
}
