/*
 * Holds one inbound order line and lets it travel as kotlinx serialization data, with the UUID
 * handled by UUIDSerializer, and as an Android Parcel. writeToParcel and Creator.createFromParcel
 * must handle the same fields in the same order, including the flag written before the optional
 * quantity.
 */
package com.belratro.inbound.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
class InboundLine(
    var productCode: String?,
    var productName: String?,
    var productGTIN: String?,
    var loadCarrier: String?,
    var orderLineQuantity: Double?,
    var measurementUnit: String?,
    var batchCode: String?,
    var serialNumber: String?,
    var expirationDate: String?,
    @Serializable(with = UUIDSerializer::class)
    var orderLineId: UUID?,
    var mustScan: Boolean = false
) : Parcelable{
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InboundLine> = Creator()
    }

    class Creator : Parcelable.Creator<InboundLine> {
        override fun createFromParcel(parcel: Parcel): InboundLine {
            // Reads fields in exactly the order writeToParcel wrote them, and reads a quantity
            // only after a nonzero flag, so a null quantity takes up no double.
            return InboundLine(
                productCode = parcel.readString(),
                productName = parcel.readString(),
                productGTIN = parcel.readString(),
                loadCarrier = parcel.readString(),
                orderLineQuantity = if (parcel.readInt() == 0) null else parcel.readDouble(),
                measurementUnit = parcel.readString(),
                batchCode = parcel.readString(),
                serialNumber = parcel.readString(),
                expirationDate = parcel.readString(),
                orderLineId = parcel.readSerializable() as UUID?,
                mustScan = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<InboundLine?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(productCode)
            writeString(productName)
            writeString(productGTIN)
            writeString(loadCarrier)
            // A Double? has no direct Parcel writer, so a 0 or 1 flag comes first: null writes
            // just 0, while 2.5 writes 1 and then 2.5.
            writeInt(if (orderLineQuantity == null) 0 else 1)
            orderLineQuantity?.let { this.writeDouble(it) }
            writeString(measurementUnit)
            writeString(batchCode)
            writeString(serialNumber)
            writeString(expirationDate)
            writeSerializable(orderLineId)
            // Written as 1 or 0, and reading treats any nonzero int as true.
            writeInt(if (mustScan) 1 else 0 )
        }
    }
}
