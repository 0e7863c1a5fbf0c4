/*
 * Reads the count and config arguments out of a fragment argument Bundle, and throws rather than
 * return an object with a missing value.
 */
package com.taldetor.keygen.ui.fragments.genList

import android.os.Bundle
import android.os.Parcelable
import com.taldetor.keygen.items.ItemPasswordConfig
import java.io.Serializable

data class GenListFragmentArgs(
    val count: Int,
    val config: ItemPasswordConfig
) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): GenListFragmentArgs {
            // The class loader is set before any get, so a Parcelable or Serializable config
            // stored in the bundle can be rebuilt with this app's classes.
            bundle.classLoader = GenListFragmentArgs::class.java.classLoader
            val __count: Int
            if (bundle.containsKey("count")) {
                __count = bundle.getInt("count")
            } else {
                throw IllegalArgumentException("Required argument \"count\" is missing and does not have an android:defaultValue")
            }
            val __config: ItemPasswordConfig?
            if (bundle.containsKey("config")) {
                // The type check runs at runtime on the config class. A type that is neither
                // Parcelable nor Serializable cannot be read back from a Bundle, so it is rejected
                // with UnsupportedOperationException.
                if (Parcelable::class.java.isAssignableFrom(ItemPasswordConfig::class.java) ||
                    Serializable::class.java.isAssignableFrom(ItemPasswordConfig::class.java)
                ) {
                    __config = bundle.get("config") as ItemPasswordConfig?
                } else {
                    throw UnsupportedOperationException(ItemPasswordConfig::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__config == null) {
                    throw IllegalArgumentException("Argument \"config\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"config\" is missing and does not have an android:defaultValue")
            }

            return GenListFragmentArgs(__count, __config)
        }
    }
}
