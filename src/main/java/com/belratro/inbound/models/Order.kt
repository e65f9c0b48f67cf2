/*
 * Builds an order and its lines from a JSON object, and passes the order between Android
 * components through a Parcel. fromJson reads the order fields and hands each element of
 * "order_lines" to OrderLine.fromJson. It also passes the "vas_activities" array to VASManager, a
 * side effect outside the returned Order. writeToParcel and Creator.createFromParcel must keep the
 * same field order. Lines are written as a count followed by each line's own parcel data, which
 * OrderLine's Creator reads back inline.
 */
package com.belratro.inbound.models

import android.os.Parcel
import android.os.Parcelable
import com.belratro.core.VAS.VASManager
import com.belratro.inbound.utils.StringUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * isCustomsOrder is true only when "customs_mrns" holds at least one entry, and location is the
 * only nullable field.
 */
class Order(val id: UUID, val orderNumber: String, val orderDate: String, val clientCode: String,
            val reference: String, val type: String, val lines: Array<OrderLine>,
            val location: String?, val description: String, val isCustomsOrder: Boolean) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = Creator()

        fun fromJson(json: JSONObject): Order {
            // optJSONArray gives null when the key is absent or not an array, and the lines then
            // become an empty array.
            val jsonArray = json.optJSONArray("order_lines")

            val isoLocale = Locale.getDefault()
            // The Z in the pattern matches a numeric zone offset such as +0200.
            val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", isoLocale)

            val localizedDate = StringUtils.parseDateToLocalized(isoDateFormat, json.optString("created"))

            val customsMrns = json.optJSONArray("customs_mrns")
            // A missing or malformed "id" makes UUID.fromString throw an IllegalArgumentException.
            val order = Order(UUID.fromString(json.optString("id")),
                    json.optString("number"),
                    localizedDate,
                    json.optString("client"),
                    json.optString("reference"),
                    json.optString("type"),
                    if (jsonArray != null) Array(jsonArray.length()) {
                        // Each element is cast to JSONObject, so an element of any other kind
                        // throws a ClassCastException.
                        OrderLine.fromJson(jsonArray.opt(it) as JSONObject)
                    } else emptyArray(),
                    if (json.isNull("location")) null else json.optString("location"),
                    json.optString("description"),
                    customsMrns != null && customsMrns.length() > 0)

            // Runs on every parse, even when the array is absent and the argument is null.
            VASManager.setActivitiesFromJson(json.optJSONArray("vas_activities"))

            return order
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(id)
        dest.writeString(orderNumber)
        dest.writeString(orderDate)
        dest.writeString(clientCode)
        dest.writeString(reference)
        dest.writeString(type)
        // The count comes first so createFromParcel can size the array before it reads the lines.
        dest.writeInt(lines.size)

        for (line in lines)
            line.writeToParcel(dest, flags)

        dest.writeString(location)
        dest.writeString(description)
        // The Boolean is stored as 1 or 0 and read back as any value other than 0.
        dest.writeInt(if (isCustomsOrder) 1 else 0)
    }

    class Creator : Parcelable.Creator<Order> {
        override fun createFromParcel(source: Parcel): Order {
            // The `!!` calls match fields that writeToParcel always writes as non-null. location
            // is read without it because it may be null.
            return Order(source.readSerializable() as UUID,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    Array(source.readInt()) { OrderLine.CREATOR.createFromParcel(source) },
                    source.readString(),
                    source.readString()!!,
                    source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }
}
