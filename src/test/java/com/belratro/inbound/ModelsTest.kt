/*
 * Tests of the inbound models and StringUtils that need no server: orders parsed straight from the
 * JSON data file, parcel round trips, number and date formatting, and equality of a card's state.
 * Localized dates come out in the test locale's short form, month/day/two-digit year.
 */
package com.belratro.inbound

import android.os.Parcel
import android.os.Parcelable
import com.belratro.inbound.fragments.OrderLineFragmentState
import com.belratro.inbound.models.CompactInbound
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.Order
import com.belratro.inbound.models.ScannedPair
import com.belratro.inbound.utils.StringUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The orders array of the data file, read relative to the working directory when the test
     * class is created.
     */
    private val orders = JSONObject(File("stubs/host/inbound-data.json").readText()).getJSONArray("orders")

    /**
     * Writes the value with its class name, rewinds to position 0, since reading starts where
     * writing ended, reads it back with this class's loader and recycles the parcel.
     */
    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun ordersAreReadFromTheServersJson() {
        val order = Order.fromJson(orders.getJSONObject(0))
        assertEquals("1001", order.orderNumber)
        assertEquals("3/2/26", order.orderDate)
        assertEquals("053dba5f-6138-41a1-b5e6-d3a221102395", order.location)
        assertEquals("inbound", order.type)
        assertFalse(order.isCustomsOrder)
        assertEquals(listOf("BOLT-M8-50", "BOLT-M8-50", "PUMP-HX200"), order.lines.map { it.productCode })
        val line = order.lines[0]
        assertEquals(10.0, line.quantity, 0.0)
        assertEquals("3/31/28", line.expirationDate)
        // A missing serial number or expiration date on a line becomes an empty string, not null.
        assertEquals("", line.serialNumber)
        assertEquals("", order.lines[2].expirationDate)

        // a JSON null or a missing location is no location
        val unrestricted = orders.getJSONObject(1)
        assertTrue(Order.fromJson(unrestricted).isCustomsOrder)
        assertNull(Order.fromJson(unrestricted).location)
        unrestricted.remove("location")
        assertNull(Order.fromJson(unrestricted).location)

        // CompactInbound reads the same JSON object into a smaller form with an Int number.
        val compact = CompactInbound.fromJson(unrestricted)
        assertEquals(1002, compact.number)
        assertEquals("KESTREL FOODS", compact.clientCode)
        assertTrue(compact.isCustomsOrder)
    }

    @Test
    fun modelsSurviveAParcel() {
        val order = roundTrip(Order.fromJson(orders.getJSONObject(1)))
        assertNull(order.location)
        assertEquals("1002", order.orderNumber)
        assertEquals(listOf("OIL-5L", "FLOUR-25KG"), order.lines.map { it.productCode })
        assertEquals(24.0, order.lines[0].quantity, 0.0)

        // Nulls in any nullable field survive the parcel; mustScan is given as true here, while
        // the ten-argument call below leaves it false.
        val line = InboundLine("P", null, "G", "LC", null, "pcs", null, "S", "E", null, true)
        val copy = roundTrip(ScannedPair(line, 2.5, "m1"))
        assertEquals(2.5, copy.scannedQuantity, 0.0)
        assertEquals("m1", copy.stockMutation)
        assertNull(copy.inboundLine.orderLineQuantity)
        assertNull(copy.inboundLine.orderLineId)
        assertEquals("S", copy.inboundLine.serialNumber)
        assertTrue(copy.inboundLine.mustScan)
        val id = UUID.randomUUID()
        val full = roundTrip(InboundLine("P", "N", null, null, 4.0, null, "B", null, null, id))
        assertEquals(4.0, full.orderLineQuantity!!, 0.0)
        assertEquals(id, full.orderLineId)
        assertFalse(full.mustScan)

        assertTrue(roundTrip(CompactInbound(id, 7, "C", true)).isCustomsOrder)
        // assertEquals relies on ScannedQuantity's equals covering both the id and the quantity.
        assertEquals(ScannedQuantity(id, 1.5), roundTrip(ScannedQuantity(id, 1.5)))
    }

    @Test
    fun numbersAreFormattedWithoutTrailingZeros() {
        // formatNumber drops a trailing .0, keeps the decimals needed and treats null as 0, for
        // Double, Int and Float alike.
        assertEquals("12.5", StringUtils.formatNumber(context, 12.5))
        assertEquals("3", StringUtils.formatNumber(context, 3.0))
        assertEquals("0", StringUtils.formatNumber(context, null as Double?))
        assertEquals("100", StringUtils.formatNumber(context, 100))
        assertEquals("0.25", StringUtils.formatNumber(context, 0.25f))
    }

    @Test
    fun datesAndEmptyStringsAreHandled() {
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // An unparsable or null date gives an empty string rather than an exception.
        assertEquals("3/31/28", StringUtils.parseDateToLocalized(iso, "2028-03-31"))
        assertEquals("", StringUtils.parseDateToLocalized(iso, "not a date"))
        assertEquals("", StringUtils.parseDateToLocalized(iso, null))
        assertEquals("2028-03-31", StringUtils.parseDateFromLocalized(iso, "3/31/28"))
        // Parsing from the localized form rejects an ISO string, giving an empty string again.
        assertEquals("", StringUtils.parseDateFromLocalized(iso, "2028-03-31"))

        // The literal text "null" and blank text both count as empty.
        assertEquals("", StringUtils.nullToEmpty("null"))
        assertEquals("", StringUtils.nullToEmpty("  "))
        assertEquals("x", StringUtils.nullToEmpty("x"))
        assertEquals("-", StringUtils.nullToDash(null))
        assertEquals("x", StringUtils.nullToDash("x"))
        assertTrue(StringUtils.checkIfEmpty("null"))
        assertFalse(StringUtils.checkIfEmpty("8712345000011"))
        // Tags are applied and <br/> becomes a newline in the resulting text.
        assertEquals("bold\nline", StringUtils.formatHTML("<b>bold</b><br/>line").toString())
    }

    @Test
    fun cardStatesAreEqualOnlyWhenAllFieldsMatch() {
        val state = OrderLineFragmentState("P", "1", "LC", "B", "S", "E")
        assertEquals(state, OrderLineFragmentState("P", "1", "LC", "B", "S", "E"))
        assertEquals(state.hashCode(), OrderLineFragmentState("P", "1", "LC", "B", "S", "E").hashCode())
        // Changing any one of the six fields, even to an empty string, breaks equality.
        assertNotEquals(state, OrderLineFragmentState("P", "2", "LC", "B", "S", "E"))
        assertNotEquals(state, OrderLineFragmentState("P", "1", "LC", "B", "S", ""))
        assertNotEquals(state, null)
    }
}
