/*
 * Pairs a UUID with a quantity and makes the pair Parcelable. writeToParcel writes the id and then
 * the quantity, and createFromParcel reads them back in the same order, so a change to one method
 * must be mirrored in the other.
 */
package com.belratro.inbound

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

data class ScannedQuantity(val id: UUID, val quantity: Double) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeDouble(quantity)
    }

    companion object CREATOR : Parcelable.Creator<ScannedQuantity> {
        override fun createFromParcel(parcel: Parcel): ScannedQuantity {
            return ScannedQuantity(
                parcel.readSerializable() as UUID,
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<ScannedQuantity?> {
            return arrayOfNulls(size)
        }
    }

}
