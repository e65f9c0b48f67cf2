/*
 * Holds one product line of an order, built either from JSON or from a Parcel. fromJson fills in
 * the product, quantity and tracking fields and turns the expiration date into its localized form
 * through StringUtils. It always leaves loadCarrier null. loadCarrier and quantity are the only
 * mutable fields, so they can change after parsing and are parcelled at their current values.
 * writeToParcel and createFromParcel must keep the same field order, because Order's parcel code
 * writes and reads each line inline in the same stream.
 */
package com.belratro.inbound.models

import android.os.Parcel
import android.os.Parcelable
import com.belratro.inbound.utils.StringUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * initialQuantity defaults to 0.0 when the caller omits it.
 */
class OrderLine(val id: UUID,
                val productCode: String,
                val productName: String,
                val productDescription: String?,
                val productGTIN: String?,
                var loadCarrier: String?,
                var quantity: Double,
                val measurementUnit: String,
                val batchCode: String?,
                val serialNumber: String?,
                val expirationDate: String,
                val initialQuantity: Double = 0.0) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = Creator()

        fun fromJson(json: JSONObject): OrderLine {
            val isoLocale = Locale.getDefault()
            // The expiration date is date-only, unlike the order timestamp, so this pattern has no
            // time or zone part.
            val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", isoLocale)

            val localizedDate = StringUtils.parseDateToLocalized(isoDateFormat, StringUtils.nullToEmpty(json.optString("expiration_date")))

            // As in Order, an "id" that is not a valid UUID string throws an
            // IllegalArgumentException.
            return OrderLine(UUID.fromString(json.optString("id")),
                    json.optString("product"),
                    json.optString("product_name"),
                    json.optString("product_description"),
                    json.optString("product_gtin"),
                    null,
                    json.optDouble("quantity"),
                    StringUtils.nullToEmpty(json.optString("measurement_unit")),
                    StringUtils.nullToEmpty(json.optString("batch_code")),
                    StringUtils.nullToEmpty(json.optString("serial_number")),
                    localizedDate,
                    json.optDouble("initial_quantity", 0.0))
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(id)
        dest.writeString(productCode)
        dest.writeString(productName)
        dest.writeString(productDescription)
        dest.writeString(productGTIN)
        // Parcel.writeString accepts null, and readString returns it as null, so the nullable
        // fields round-trip unchanged.
        dest.writeString(loadCarrier)
        dest.writeDouble(quantity)
        dest.writeString(measurementUnit)
        dest.writeString(batchCode)
        dest.writeString(serialNumber)
        dest.writeString(expirationDate)
        dest.writeDouble(initialQuantity)
    }

    class Creator : Parcelable.Creator<OrderLine> {
        override fun createFromParcel(source: Parcel): OrderLine {
            // Fields are read in exactly the order they were written. `!!` is used only where the
            // constructor parameter is non-null.
            return OrderLine(source.readSerializable() as UUID,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readDouble(),
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readString()!!,
                    source.readDouble())
        }

        /**
         * Returns an empty array of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<OrderLine?> {
            return arrayOfNulls(size)
        }
    }
}
