/*
 * Robolectric tests of the order screen: its header, the stack of line cards and moving between
 * them, adding, selecting, deleting and photographing lines, finishing and closing the order, and
 * the sum of quantities already scanned. Most tests start the server, open an order by number and
 * act on its cards; hooks passed to startServer change the server's JSON first. VAS dialogs sit
 * between steps, and a flow goes on only once confirmDialog has accepted the latest one. Results
 * of started activities are fed back by hand through the Robolectric shadow.
 */
package com.belratro.inbound

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belratro.core.InfoCard
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.ScannedPair
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.LoginApp

@RunWith(RobolectricTestRunner::class)
class OrderActivityTest : ServerTest() {
    /**
     * Ids of orders 1001 and 1004, the keys of the server's stock mutations and uploads.
     */
    private val order1001 = "325dd63b-2a39-427b-bbd7-d758296fcdaf"
    private val order1004 = "f5842867-b540-4074-b7fd-e264331321ff"

    /**
     * Collects the text of every TextView under a view, depth first; Buttons are TextViews too, so
     * their labels are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The order with the given number in the server JSON; first throws when there is none.
     */
    private fun order(data: JsonObject, number: Int) =
        data.getAsJsonArray("orders").map { it.asJsonObject }.first { it.get("number").asInt == number }

    /** Books the pump of order 1001 on a new card: one unit, typed load carrier, its VAS "after". */
    private fun bookPump(order: OrderActivity) {
        val card = addLine(order)
        // No quantity is entered: the pump takes one unit at once, so the load carrier follows the
        // product.
        enter(input(card, R.id.product_input), "PUMP-HX200")
        enter(input(card, R.id.load_carrier_input), "LC-P")
        // The booking is posted only after this confirm, hence the wait below.
        confirmDialog()
        LoginApp.waitFor { server.stockMutations(order1001).isNotEmpty() }
    }

    @Test
    fun orderScreenShowsTheOrderAndItsBookedLines() {
        // eleven booked lines of 10 on the screws: at most MAX_ROWS cards, all counted as booked
        startServer { data ->
            val booked = order(data, 1004).getAsJsonArray("stock_mutations")
            // Copies need fresh ids to stay separate mutations.
            repeat(10) { booked.add(booked[0].asJsonObject.deepCopy().apply { addProperty("id", UUID.randomUUID().toString()) }) }
            booked.forEach { it.asJsonObject.addProperty("quantity", 10) }
        }
        val order = openOrder(1004)
        val info = order.findViewById<InfoCard>(R.id.order_info_card)
        // The info card shows the order's number, date, client and reference.
        assertTrue(texts(info).containsAll(listOf("Order nummer: 1004", "Order datum: 3/4/26", "Debiteur: TALLIS HARDWARE", "Referentie: ASN-55120")))
        order.findViewById<View>(R.id.header_info_btn).performClick()
        assertEquals(View.GONE, info.visibility)
        order.findViewById<View>(R.id.header_info_btn).performClick()
        assertEquals(View.VISIBLE, info.visibility)

        assertEquals(10, cards(order).size)
        assertEquals("LC900001", shown(cards(order)[0], R.id.loadcarrier_txt))
        assertEquals("10", shown(cards(order)[0], R.id.quantity_txt))
        // the last card is the enabled one and takes the scans
        assertEquals("(10/10)", text(order, R.id.index_txt))
        scan("LC-X")
        assertEquals("LC-X", input(cards(order)[9], R.id.load_carrier_input).text)
        // Up moves one card back; down stops at the last card instead of wrapping, so two downs
        // from 9 end on 10.
        order.findViewById<View>(R.id.up_btn).performClick()
        assertEquals("(9/10)", text(order, R.id.index_txt))
        order.findViewById<View>(R.id.down_btn).performClick()
        order.findViewById<View>(R.id.down_btn).performClick()
        assertEquals("(10/10)", text(order, R.id.index_txt))

        // the order lines with what is left of each
        order.findViewById<View>(R.id.order_lines_btn).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // For each order line the text ending in "x" is its remaining amount; 11 × 10 = 110 booked
        // on the screws leaves 90, and the second line shows 3.
        val left = (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).first { t -> t.endsWith("x") } }
        assertEquals(listOf("90x", "3x"), left)
    }

    @Test
    fun addedLineShowsTheVasFirstAndNeedsTheLastCardComplete() {
        startServer()
        val order = openOrder(1001)
        // up and down do nothing without cards
        order.findViewById<View>(R.id.down_btn).performClick()
        order.findViewById<View>(R.id.up_btn).performClick()
        // With no cards the index reads (1/0).
        assertEquals("(1/0)", text(order, R.id.index_txt))
        order.findViewById<View>(R.id.add_line_fab).performClick()
        // The card is added only once this dialog is confirmed.
        val vas = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Photograph both pallets before unloading", shadowOf(vas).message.toString())
        assertEquals(0, cards(order).size)
        confirmDialog()
        assertEquals(1, cards(order).size)
        // With a card present the finish button appears.
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.finish_wrapper).visibility)

        order.findViewById<View>(R.id.add_line_fab).performClick()
        // A second add is refused while the last card has neither load carrier nor product, as the
        // toast says.
        assertEquals(1, cards(order).size)
        assertEquals(context.getString(R.string.loadcarrier_or_product_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun productSelectionFillsTheNewCardLastUsedLineFirst() {
        startServer()
        // With dontScanProduct, adding a line opens SelectDetailActivity to pick an order line
        // instead of scanning.
        val order = openOrder(1001, dontScanProduct = true)
        order.findViewById<View>(R.id.add_line_fab).performClick()
        confirmDialog()
        var select = Robolectric.buildActivity(SelectDetailActivity::class.java, startedIntent(order, SelectDetailActivity::class.java)).setup().get()
        // most left first, each line once also after a turn
        select = recreated(select)
        assertEquals(listOf(10.0, 5.0, 1.0), select.fragments.map { it.orderLine.quantity })
        assertEquals(3, select.supportFragmentManager.fragments.size)
        val done = select.findViewById<View>(R.id.done_btn)
        // Done stays disabled until a line is selected; selection is single, so the second click
        // moves it from the first line to the third.
        assertFalse(done.isEnabled)
        select.fragments[0].requireView().performClick()
        select.fragments[2].requireView().performClick()
        assertEquals(listOf(false, false, true), select.fragments.map { it.isSelected })
        assertTrue(done.isEnabled)
        done.performClick()
        // The picker's result is handed back by hand; the card is then filled with the pump and
        // skips to its load carrier.
        shadowOf(order).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        LoginApp.waitFor(done = { true })
        val card = cards(order).single()
        assertEquals("PUMP-HX200", input(card, R.id.product_input).text)
        assertEquals(View.VISIBLE, card.requireView().findViewById<View>(R.id.loadcarrier_input_layout).visibility)
        enter(input(card, R.id.load_carrier_input), "LC-P")
        confirmDialog()

        order.findViewById<View>(R.id.add_line_fab).performClick()
        select = Robolectric.buildActivity(SelectDetailActivity::class.java, startedIntent(order, SelectDetailActivity::class.java)).setup().get()
        // The pump, used last, now comes first, ahead of lines with more left.
        assertEquals(listOf("PUMP-HX200", "BOLT-M8-50", "BOLT-M8-50"), select.fragments.map { it.orderLine.productCode })
        select.findViewById<View>(R.id.back_btn).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).resultCode)
    }

    @Test
    fun lineIsDeletedAfterConfirmOnTheServerWhenBooked() {
        startServer()
        val order = openOrder(1004)
        val delete = cards(order).single().requireView().findViewById<View>(R.id.delete_btn)
        // Delete asks first; declining keeps the card.
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(1, cards(order).size)

        // a new card's header counts all cards; the booked first card is deleted from above it
        val card = addLine(order)
        assertEquals("(2/2)", shown(card, R.id.product_txt_2))
        order.findViewById<View>(R.id.up_btn).performClick()
        delete.performClick()
        assertEquals(context.getString(R.string.confirm_remove_line), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        confirmDialog()
        // Deleting a booked line removes its stock mutation on the server before the card goes;
        // both headers then renumber to (1/1).
        LoginApp.waitFor { cards(order).size == 1 }
        assertEquals(0, server.stockMutations(order1004).size)
        assertEquals("(1/1)", text(order, R.id.index_txt))
        assertEquals("(1/1)", shown(card, R.id.product_txt_2))
        order.findViewById<View>(R.id.down_btn).performClick()

        card.requireView().findViewById<View>(R.id.delete_btn).performClick()
        // The unbooked card is removed right after the confirm, leaving the empty index (1/0).
        confirmDialog()
        assertEquals(0, cards(order).size)
        assertEquals("(1/0)", text(order, R.id.index_txt))
    }

    @Test
    fun photosAreUploadedForTheOrderAndALine() {
        startServer()
        val order = openOrder(1004)
        // Takes the camera intent the order screen started, writes an 8 × 8 JPEG as Image.jpg in
        // the external cache, and delivers RESULT_OK to the given screen, which may be a recreated
        // one.
        fun takePhoto(screen: OrderActivity = order) {
            val camera = shadowOf(order).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            File(order.externalCacheDir, "Image.jpg").outputStream().use {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        }
        order.findViewById<View>(R.id.camera_btn).performClick()
        // the screen is built again while the camera is in front
        takePhoto(recreated(order))
        LoginApp.waitFor { server.uploads(order1004).isNotEmpty() }
        // The order's own photo is uploaded with type ORDER_PICTURE under the order id.
        assertEquals("ORDER_PICTURE", server.uploads(order1004).single().type())

        cards(order).single().requireView().findViewById<View>(R.id.camera_btn).performClick()
        takePhoto()
        // A card's photo is uploaded under another id than the order's.
        LoginApp.waitFor { server.uploads("2ae8f305-e03c-4526-9412-4586f1358ba1").isNotEmpty() }

        val empty = addLine(order)
        empty.requireView().findViewById<View>(R.id.camera_btn).performClick()
        // A card without a product takes no photo.
        assertEquals(context.getString(R.string.scan_product_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun orderIsFinishedAfterConfirmAndVas() {
        startServer()
        val main = openMain()
        // Opening through the main screen gives the intent that the main screen later receives a
        // result for.
        tapCard(main, 1001)
        val intent = startedIntent(main)
        val order = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        LoginApp.waitFor { order.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        bookPump(order)
        // an edit not booked yet is booked before the order
        val card = cards(order).single()
        card.requireView().findViewById<View>(R.id.add_info_btn).performClick()
        enter(input(card, R.id.batch_code_input), "B-77")

        // Finishing is confirmed, then the pump's VAS "after" dialog appears.
        order.findViewById<View>(R.id.finish_order_btn).performClick()
        confirmDialog()
        assertEquals("Stick a fragile label on the pump", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        confirmDialog()
        // the edited line's own AFTER dialog, and the order waits behind it
        assertEquals("Stick a fragile label on the pump", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        // The pause gives any early status change time to reach the server before it is checked.
        Thread.sleep(500)
        assertEquals("CREATED", server.orderStatus(order1001))
        confirmDialog()
        LoginApp.waitFor { order.isFinishing }
        // The edit updates the single booked mutation rather than adding a second one.
        assertEquals("B-77", server.stockMutations(order1001).single().get("batch_code").asString)
        assertEquals(Activity.RESULT_OK, shadowOf(order).resultCode)
        assertEquals("PROCESSED", server.orderStatus(order1001))

        // the main screen reloads
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, Intent())
        // Three of the four cards remain, as order 1001 is no longer pending.
        LoginApp.waitFor { main.findViewById<ViewGroup>(R.id.fragment_container).childCount == 3 }

        // the server's error is shown
        val again = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        LoginApp.waitFor { again.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        again.findViewById<View>(R.id.finish_order_btn).performClick()
        confirmDialog()
        confirmDialog()
        LoginApp.waitFor { again.findViewById<View>(R.id.error_txt).visibility == View.VISIBLE }
        assertEquals("Order 1001 is PROCESSED, not CREATED", text(again, R.id.error_txt))
        assertFalse(again.isFinishing)
    }

    @Test
    fun closingAsksFirstAndDoesNotReopen() {
        // Only order 1001 stays pending, so the main screen opens it at once.
        startServer { data -> data.getAsJsonArray("orders").forEach { if (it.asJsonObject.get("number").asInt != 1001) it.asJsonObject.addProperty("status", "PROCESSED") } }
        val main = openMain()
        val order = openedOrder(main)
        // Back first asks for a confirm; only then does the screen finish, cancelled.
        order.findViewById<View>(R.id.back_btn).performClick()
        assertFalse(order.isFinishing)
        confirmDialog()
        assertTrue(order.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(order).resultCode)
        shadowOf(main).receiveResult(order.intent, Activity.RESULT_CANCELED, Intent())
        LoginApp.waitFor { main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        // After the cancel the main screen does not open the single pending order again.
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        // the system back closes too, also after +
        val back = openedOrder(openMain())
        addLine(back)
        back.onBackPressed()
        assertFalse(back.isFinishing)
        confirmDialog()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }

    @Test
    fun alreadyScannedQuantitySumsTheEarlierPairsOfALine() {
        startServer()
        val order = openOrder(1001)
        val lineA = InboundLine("P", null, null, null, 10.0, null, null, null, null, UUID.fromString("839cb89a-bea4-4422-a2a5-a86333f8af97"))
        val lineB = InboundLine("Q", null, null, null, 5.0, null, null, null, null, UUID.fromString("7747c6f1-aaeb-4bab-8e02-af4b88463bb2"))
        val first = ScannedPair(lineA, 3.0)
        val other = ScannedPair(lineB, 2.0)
        val last = ScannedPair(lineA, 4.0)
        order.completedItems.addAll(listOf(first, other, last, ScannedPair(lineA, 1.0)))
        // Sums only lineA's pairs that come before the given pair, skipping lineB: null counts all
        // of them, 3 + 4 + 1 = 8; before last only 3; before first nothing; and a pair not in the
        // list counts 0.
        assertEquals(8.0, order.getAlreadyScannedQuantity(lineA.orderLineId!!, null), 0.0)
        assertEquals(3.0, order.getAlreadyScannedQuantity(lineA.orderLineId!!, last), 0.0)
        assertEquals(0.0, order.getAlreadyScannedQuantity(lineA.orderLineId!!, first), 0.0)
        assertEquals(0.0, order.getAlreadyScannedQuantity(lineA.orderLineId!!, ScannedPair(lineA, 9.0)), 0.0)
    }
}
