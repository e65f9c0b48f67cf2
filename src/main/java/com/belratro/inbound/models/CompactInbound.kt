/*
 * Carries a short summary of an inbound, built from JSON by fromJson and passed between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel must keep the same field
 * order: the UUID as a Serializable, then number, then client code, then the customs flag as an
 * int.
 */
package com.belratro.inbound.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import org.json.JSONObject

class CompactInbound(
    val id: UUID,
    val number: Int,
    val clientCode: String,
    val isCustomsOrder: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeInt(number)
        out.writeString(clientCode)
        // The flag is written as 1 or 0, and createFromParcel reads any nonzero int as true.
        out.writeInt(if (isCustomsOrder) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CompactInbound> = Creator()

        fun fromJson(json: JSONObject): CompactInbound {
            // A missing or empty customs_mrns array both give false for isCustomsOrder.
            val customsMrnsArray = json.optJSONArray("customs_mrns")
            return CompactInbound(
                UUID.fromString(json.optString("id")),
                json.optInt("number"),
                json.optString("client"),
                // Any customs MRN marks the inbound as a customs order
                (customsMrnsArray != null && customsMrnsArray.length() > 0)
            )
        }
    }

    class Creator : Parcelable.Creator<CompactInbound> {
        override fun createFromParcel(source: Parcel): CompactInbound = CompactInbound(
            source.readSerializable() as UUID,
            source.readInt(),
            source.readString()!!,
            source.readInt() != 0
        )

        override fun newArray(size: Int): Array<CompactInbound?> {
            return arrayOfNulls(size)
        }
    }
}
