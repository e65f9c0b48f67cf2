/*
 * Robolectric tests that take one line card through its steps, product, then quantity, then load
 * carrier, against the server that ServerTest starts. Each test starts the server, opens an order
 * by number, adds a card and types, scans or taps into it; which input layout is visible tells the
 * step the card is on. Entering the load carrier books the line, and the post is asynchronous, so
 * tests wait on server.stockMutations. Order 1001 is an "inbound" order with a location, 1002 is
 * unrestricted and 1003 has no location.
 */
package com.belratro.inbound

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.LoginApp

@RunWith(RobolectricTestRunner::class)
class InboundLineFragmentTest : ServerTest() {
    /**
     * Id of order 1001, the key under which the server keeps the stock mutations booked for it.
     */
    private val order1001 = "325dd63b-2a39-427b-bbd7-d758296fcdaf"

    /**
     * Returns the error text only while error_layout is visible, else null, so a null result means
     * no error is shown even if old text remains in the hidden view.
     */
    private fun error(card: com.belratro.inbound.fragments.InboundLineFragment): String? =
        if (card.requireView().findViewById<View>(R.id.error_layout).visibility == View.VISIBLE) shown(card, R.id.error_txt) else null

    @Test
    fun lineIsBookedFromProductQuantityAndLoadCarrier() {
        startServer()
        val order = openOrder(1001)
        val card = addLine(order)

        // a product that is not on an "inbound" order is rejected
        enter(input(card, R.id.product_input), "NOPE")
        assertEquals(context.getString(R.string.product_doesnt_match), error(card))
        // A rejected product also clears the input, so the next scan starts from an empty field.
        assertEquals("", input(card, R.id.product_input).text)

        // the GTIN of two lines: the batch decides, then the line's VAS "before" activity
        input(card, R.id.batch_code_input).text = "B2026-014"
        input(card, R.id.expiration_date_input).text = "2028-03-31"
        enter(input(card, R.id.product_input), "8712345000011")
        // The quantity step stays hidden until this dialog is confirmed.
        assertTrue((ShadowDialog.getLatestDialog() as android.app.AlertDialog).isShowing)
        confirmDialog()
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.quantity_input_layout).visibility)

        enter(input(card, R.id.quantity_input), "4")
        // The batch selects the first order line, which ModelsTest shows is ordered 10, so 10 - 4
        // = 6 remain.
        assertEquals("6", shown(card, R.id.remaining_txt))
        enter(input(card, R.id.load_carrier_input), "LC-A")
        // Entering the load carrier posts the booking asynchronously, so wait for it; single()
        // then also checks that exactly one mutation was made.
        LoginApp.waitFor { server.stockMutations(order1001).isNotEmpty() }
        val booked = server.stockMutations(order1001).single()
        // The cause is the chosen order line's id, the same id OrderActivityTest gives its 10-unit
        // line, and not the order's id as in the unrestricted case.
        assertEquals("839cb89a-bea4-4422-a2a5-a86333f8af97", booked.get("cause_uuid").asString)
        assertEquals(4.0, booked.get("quantity").asDouble, 0.0)
        assertEquals("LC-A", booked.get("load_carrier__code").asString)
        assertEquals("B2026-014", booked.get("batch_code").asString)
        assertEquals("2028-03-31", booked.get("expiration_date").asString)
        assertEquals("BOLT-M8-50", booked.get("product__code").asString)
        assertEquals("LC-A", shown(card, R.id.loadcarrier_txt))

        // edit steps back to the load carrier
        card.requireView().findViewById<View>(R.id.edit_btn).performClick()
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.loadcarrier_input_layout).visibility)
    }

    @Test
    fun quantityIsCheckedAgainstWhatIsLeft() {
        startServer()
        val card = addLine(openOrder(1001))
        input(card, R.id.batch_code_input).text = "B2026-021"
        input(card, R.id.expiration_date_input).text = "2028-06-30"
        // This batch selects the other bolt line, whose limit of 5 appears in the too-much message
        // below.
        enter(input(card, R.id.product_input), "BOLT-M8-50")

        // Text that is not a number and a negative number both give the general invalid-amount
        // error.
        enter(input(card, R.id.quantity_input), "abc")
        assertEquals(context.getString(R.string.error_invalid_amount), error(card))
        enter(input(card, R.id.quantity_input), "6")
        // 6 is over the 5 left, so the message carries the limit formatted as "5".
        assertEquals(context.getString(R.string.error_invalid_amount_too_much, "5"), error(card))
        enter(input(card, R.id.quantity_input), "-1")
        assertEquals(context.getString(R.string.error_invalid_amount), error(card))
        // Exactly the amount left passes, so the bound is inclusive, and the card moves on to the
        // load carrier.
        enter(input(card, R.id.quantity_input), "5")
        assertEquals(null, error(card))
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.loadcarrier_input_layout).visibility)

        // an unrestricted order takes more than was ordered
        val unrestricted = addLine(openOrder(1002))
        enter(input(unrestricted, R.id.product_input), "OIL-5L")
        assertEquals("2027-01-15", input(unrestricted, R.id.expiration_date_input).text)
        // OIL-5L is ordered 24 on order 1002 per ModelsTest, so 100 is accepted well above what
        // was ordered.
        enter(input(unrestricted, R.id.quantity_input), "100")
        assertEquals(null, error(unrestricted))
        assertEquals("100", shown(unrestricted, R.id.quantity_txt))
    }

    @Test
    fun unrestrictedOrderLooksTheProductUpByCodeThenGtin() {
        startServer()
        val order = openOrder(1002)
        val card = addLine(order)
        enter(input(card, R.id.product_input), "SUGAR-1KG")
        // SUGAR-1KG is on neither of order 1002's lines, so its name arrives from a server lookup;
        // wait until the card has it.
        LoginApp.waitFor { card.row.productName != null }
        assertEquals("Cane sugar 1 kg", card.row.productName)
        enter(input(card, R.id.quantity_input), "3")
        enter(input(card, R.id.load_carrier_input), "LC-S")
        // a product that is not on the order is booked on the order itself
        val orderId = "5256bb9e-78a5-4080-9f0b-397056000bad"
        LoginApp.waitFor { server.stockMutations(orderId).isNotEmpty() }
        // With no order line to point at, cause_uuid is the order's own id.
        assertEquals(orderId, server.stockMutations(orderId).single().get("cause_uuid").asString)

        val second = addLine(order)
        // A GTIN is resolved to its product code through the same lookup.
        enter(input(second, R.id.product_input), "8712345000097")
        LoginApp.waitFor { second.row.productName != null }
        assertEquals("RICE-5KG", second.row.productCode)

        second.requireView().findViewById<View>(R.id.edit_btn).performClick()
        enter(input(second, R.id.product_input), "NOPE")
        LoginApp.waitFor { error(second) != null }
        // On an unrestricted order an unknown product reads "doesn't exist", where order 1001 gave
        // "doesn't match".
        assertEquals(context.getString(R.string.product_doesnt_exist), error(second))
    }

    @Test
    fun loadCarrierIsGeneratedForTheOrdersLocationOrAChosenOne() {
        startServer()
        // one unit is taken at once; the order has a location
        val card = addLine(openOrder(1001))
        enter(input(card, R.id.product_input), "PUMP-HX200")
        assertEquals("1", shown(card, R.id.quantity_txt))
        // With the order's location known, generating needs no location choice; the code arrives
        // from the server.
        card.requireView().findViewById<View>(R.id.generate_lc_btn).performClick()
        LoginApp.waitFor { card.row.loadCarrier == "LC1" }
        // the line's VAS "after" activity comes before it is posted
        assertEquals(0, server.stockMutations(order1001).size)
        confirmDialog()
        LoginApp.waitFor { server.stockMutations(order1001).isNotEmpty() }
        assertEquals("LC1", server.stockMutations(order1001).single().get("load_carrier__code").asString)

        // without a location the dialog asks for one
        val noLocation = addLine(openOrder(1003))
        enter(input(noLocation, R.id.product_input), "GLOVE-L")
        enter(input(noLocation, R.id.quantity_input), "2")
        noLocation.requireView().findViewById<View>(R.id.generate_lc_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Saving with no location chosen only shows a toast; the dialog stays in use below.
        dialog.findViewById<View>(R.id.save_btn).performClick()
        assertEquals(context.getString(R.string.error_empty_location), ShadowToast.getTextOfLatestToast())
        // a location scanned in the dialog reaches only the dialog
        scan("DOCK-02")
        LoginApp.waitFor { dialog.findViewById<android.widget.TextView>(R.id.location_info).text.contains("Inbound dock 2") }
        assertEquals("", input(noLocation, R.id.load_carrier_input).text)
        dialog.findViewById<View>(R.id.save_btn).performClick()
        // The second code generated in this server run is LC2, after LC1 above.
        LoginApp.waitFor { noLocation.row.loadCarrier == "LC2" }
        LoginApp.waitFor { server.stockMutations("a94bdd68-a322-48c4-98f4-835d6e2785ee").isNotEmpty() }
    }

    @Test
    fun productAndLoadCarrierAreScannedByHardwareOrCamera() {
        startServer()
        val order = openOrder(1003)
        val card = addLine(order)
        // A hardware scan goes to the new card's product input and, the product being known, moves
        // the card to the quantity step.
        scan("GLOVE-L")
        assertEquals("GLOVE-L", card.row.productCode)
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.quantity_input_layout).visibility)

        card.requireView().findViewById<View>(R.id.edit_btn).performClick()
        // Clearing and focusing the product input first makes the camera's answer land there.
        input(card, R.id.product_input).text = ""
        input(card, R.id.product_input).requestFocus()
        card.requireView().findViewById<View>(R.id.scan_product_btn).performClick()
        // The GTIN resolves to the same GLOVE-L, so the card again reaches the quantity step.
        cameraScan(order, "8712345000059")
        assertEquals("GLOVE-L", card.row.productCode)
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.quantity_input_layout).visibility)

        enter(input(card, R.id.quantity_input), "2")
        scan("LC-H")
        assertEquals("LC-H", input(card, R.id.load_carrier_input).text)
    }

    @Test
    fun extraInfoFoldsOutWithADatePicker() {
        startServer()
        val card = addLine(openOrder(1003))
        val extra = card.requireView().findViewById<View>(R.id.extra_info_layout)
        assertEquals(View.GONE, extra.visibility)
        card.requireView().findViewById<View>(R.id.add_info_btn).performClick()
        assertEquals(View.VISIBLE, extra.visibility)

        val expiry = input(card, R.id.expiration_date_input)
        // The click goes to the input's first child, which opens the date picker.
        expiry.getChildAt(0).performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePickerDialog months start at 0, so month 0 is January, which the field shows as
        // month 01 in ISO form.
        picker.updateDate(2027, 0, 15)
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        LoginApp.waitFor(done = { true })
        assertEquals("2027-01-15", expiry.text)
    }
}
