/*
 * Carries a list of GainedValue entries across a Parcel as a count followed by each entry, which
 * CREATOR rebuilds in the same order.
 */
package com.obvidor.immerse.immerse.zentanex.equalizer.entity

import android.os.Parcel
import android.os.Parcelable

data class EarConfigInfo(val frequenciesList: List<GainedValue>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // createFromParcel reads this count first, and an empty list writes just 0 and reads back
        // as an empty list.
        parcel.writeInt(frequenciesList.size)
        frequenciesList.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EarConfigInfo> {
        override fun createFromParcel(parcel: Parcel): EarConfigInfo {
            val size = parcel.readInt()
            val list = mutableListOf<GainedValue>()
            repeat(size) {
                list.add(GainedValue.CREATOR.createFromParcel(parcel))
            }
            return EarConfigInfo(list)
        }

        override fun newArray(size: Int): Array<EarConfigInfo?> {
            return arrayOfNulls(size)
        }
    }
}
