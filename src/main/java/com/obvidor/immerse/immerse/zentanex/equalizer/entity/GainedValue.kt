/*
 * Holds one preset, frequency and value triple that parcels as three ints; value is var, so it can
 * change after creation.
 */
package com.obvidor.immerse.immerse.zentanex.equalizer.entity

import android.os.Parcel
import android.os.Parcelable

data class GainedValue(val preset: Int, val frequency: Int, var value: Int) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(preset)
        parcel.writeInt(frequency)
        parcel.writeInt(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GainedValue> {
        override fun createFromParcel(parcel: Parcel): GainedValue {
            // Kotlin evaluates arguments left to right, so the reads match the write order:
            // preset, frequency, value.
            return GainedValue(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<GainedValue?> {
            return arrayOfNulls(size)
        }
    }
}
