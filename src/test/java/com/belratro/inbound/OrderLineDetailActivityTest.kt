/*
 * Checks, against the in-memory test server, that a line which must be scanned is counted one unit
 * per accepted scan in OrderLineDetailActivity. The order screen starts that screen for a result
 * once the product is entered on a new card. The screen's OK result is then handed back to the
 * order screen, which updates that card.
 */
package com.belratro.inbound

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.LoginApp

@RunWith(RobolectricTestRunner::class)
class OrderLineDetailActivityTest : ServerTest() {

    @Test
    fun lineIsScannedUnitByUnit() {
        // Order 1003's first line gets quantity 3 before the server reads the data, so progress
        // runs from 0 of 3 up to 3 of 3.
        startServer { data ->
            data.getAsJsonArray("orders").map { it.asJsonObject }.first { it.get("number").asInt == 1003 }
                .getAsJsonArray("order_lines")[0].asJsonObject.addProperty("quantity", 3)
        }
        val order = openOrder(1003)
        val card = addLine(order)
        card.row.mustScan = true
        enter(input(card, R.id.product_input), "GLOVE-L")

        // Built from the intent the order screen started for a result, as Android would start it.
        val detail = Robolectric.buildActivity(OrderLineDetailActivity::class.java, startedIntent(order, OrderLineDetailActivity::class.java)).setup().get()
        assertEquals(context.getString(R.string.order_line_detail_title, "GLOVE-L"), text(detail, R.id.header_title))
        assertEquals(context.getString(R.string.scan_progress, "0", "3"), text(detail, R.id.progress_txt))
        val done = detail.findViewById<View>(R.id.done_btn)
        assertFalse(done.isEnabled)

        scan("8712345000011")
        // A GTIN other than the line's gives an error naming the expected one and is not counted.
        assertEquals(context.getString(R.string.gtin_doesnt_match, "8712345000059"), text(detail, R.id.error_txt))
        scan("8712345000059")
        // The product code counts like the GTIN, so this makes two of three and done stays
        // disabled.
        scan("GLOVE-L")
        assertEquals(View.GONE, detail.findViewById<View>(R.id.error_txt).visibility)
        assertFalse(done.isEnabled)
        scan("8712345000059")
        assertEquals(context.getString(R.string.scan_progress, "3", "3"), text(detail, R.id.progress_txt))
        assertTrue(done.isEnabled)
        assertFalse(detail.findViewById<View>(R.id.camera_btn).isEnabled)
        // A scan beyond the quantity leaves the count at 3.
        scan("8712345000059")
        assertEquals(context.getString(R.string.scan_progress, "3", "3"), text(detail, R.id.progress_txt))

        done.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Robolectric does not route the result back by itself, so the order screen is handed it
        // here.
        shadowOf(order).receiveResult(detail.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        LoginApp.waitFor(done = { true })
        assertEquals("3", shown(card, R.id.quantity_txt))
        // Once the line holds its quantity, its card shows the load carrier input.
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.loadcarrier_input_layout).visibility)
    }
}
