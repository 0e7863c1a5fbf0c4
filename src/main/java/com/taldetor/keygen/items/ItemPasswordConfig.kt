/*
 * Immutable set of password options, namely character classes, custom characters, dictionary path
 * and length bounds. It is Parcelable so it can travel in Intents and Bundles. Empty customChars
 * or dictonaryPath means that feature is off.
 */
package com.taldetor.keygen.items

import android.os.Parcel
import android.os.Parcelable

data class ItemPasswordConfig(
    val bigChars: Boolean,
    val smallChars: Boolean,
    val digitalChars: Boolean,
    val symbolsChars: Boolean,
    val customChars: String,
    val dictonaryPath: String,
    val minimumLength: Int,
    val maximumLength: Int
) : Parcelable {

    /**
     * Validate if PasswordConfig has atleast one char segment enabled.
     *
     * @return true if any of the char segment is enabled.
     */
    fun hasAnyChars(): Boolean {
        return bigChars || smallChars || digitalChars || symbolsChars || customChars.isNotEmpty()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are stored as ints, 1 or 0, because each one is written with writeInt.
        dest.writeInt(if (bigChars) 1 else 0)
        dest.writeInt(if (smallChars) 1 else 0)
        dest.writeInt(if (digitalChars) 1 else 0)
        dest.writeInt(if (symbolsChars) 1 else 0)
        // Parcels are read by position, so this write order must match the read order in
        // createFromParcel exactly.
        dest.writeString(customChars)
        dest.writeString(dictonaryPath)
        dest.writeInt(minimumLength)
        dest.writeInt(maximumLength)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ItemPasswordConfig> {
            override fun newArray(size: Int) = arrayOfNulls<ItemPasswordConfig>(size)

            override fun createFromParcel(parcel: Parcel): ItemPasswordConfig = ItemPasswordConfig(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }
    }
}
