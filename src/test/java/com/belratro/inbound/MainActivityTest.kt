/*
 * Robolectric tests of the main screen: what a launch saves and asks for, how the number of
 * pending orders picks between a card list, opening the only order and a lookup field, and how an
 * order is found by number or reference. Each test starts the server, optionally with a hook that
 * edits its JSON first; started activities are read from Robolectric's queue.
 */
package com.belratro.inbound

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.belratro.core.CustomTextInput
import com.belratro.inbound.models.Order
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
class MainActivityTest : ServerTest() {

    /**
     * Reads the Order parcelled under order_key in the started intent's extras; it fails if the
     * intent has no extras.
     */
    private fun orderNumberOf(intent: Intent) = (intent.extras!!.get(context.getString(R.string.order_key)) as Order).orderNumber

    private fun startedOrderNumber(main: MainActivity) = orderNumberOf(startedIntent(main))

    /**
     * Drains the queue of started activities until it is empty, naming each by its action or else
     * its class, so a later call only sees activities started after this one.
     */
    private fun startedActions(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action ?: it.component!!.className }.toList()

    /** Sets every order's status; more than five pending orders are made by copying order 1001. */
    private fun pendingOrders(count: Int): (JsonObject) -> Unit = { data ->
        val orders = data.getAsJsonArray("orders")
        val template = orders[0].asJsonObject
        for (i in orders.size() until count) {
            // Each copy gets a fresh random id, number 2000 plus its index (index 5 becomes 2005)
            // and no order lines; afterwards the first count orders are CREATED and the rest
            // PROCESSED, so a count of 0 leaves none pending.
            val copy = template.deepCopy()
            copy.addProperty("id", java.util.UUID.randomUUID().toString())
            copy.addProperty("number", 2000 + i)
            copy.add("order_lines", JsonArray())
            orders.add(copy)
        }
        orders.forEachIndexed { i, order -> order.asJsonObject.addProperty("status", if (i < count) "CREATED" else "PROCESSED") }
    }

    @Test
    fun launchSavesExtrasAndListsPendingOrders() {
        startServer()
        val main = openMain(dontScanProduct = true)

        val prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        assertEquals(TOKEN, prefs.getString(context.getString(R.string.saved_token_key), null))
        assertEquals(server.rootUrl(), prefs.getString(context.getString(R.string.saved_root_url_key), null))
        assertEquals("printer-1", prefs.getString(context.getString(R.string.default_printer_key), null))
        assertTrue(prefs.getBoolean(context.getString(R.string.dont_scan_product_inbound_key), false))
        assertEquals("Inbound v2.0.14", text(main, R.id.sub_info_txt))

        // 4 pending orders: a card each with number, customs marker and client
        val cards = main.findViewById<ViewGroup>(R.id.fragment_container)
        // The default data has 4 pending orders, so the list is shown; 1002 carries "(D)" because
        // ModelsTest finds it a customs order.
        assertEquals(4, cards.childCount)
        assertEquals("1002 (D)\nKESTREL FOODS", cards.getChildAt(1).findViewById<android.widget.TextView>(R.id.txt_fragment).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.order_number_input).visibility)

        main.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun launchAsksForTheCameraAndNeedsAToken() {
        startServer()
        val intent = loginIntent()
        // With the camera denied, the launch requests it, and a denied answer finishes the screen
        // without starting anything else.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val denied = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).lastRequestedPermission.requestedPermissions[0])
        denied.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS"), startedActions(denied))

        val granted = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A granted answer finishes this screen and starts MainActivity again; the set ignores the
        // order of the two starts.
        granted.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(granted.isFinishing)
        assertEquals(setOf("android.content.pm.action.REQUEST_PERMISSIONS", MainActivity::class.java.name), startedActions(granted).toSet())

        // Without a token the launch opens the login URI and finishes.
        val noToken = Robolectric.buildActivity(MainActivity::class.java, loginIntent(token = null)).setup().get()
        assertEquals("belratro://login", shadowOf(noToken).nextStartedActivity.dataString)
        assertTrue(noToken.isFinishing)
    }

    @Test
    fun numberOfPendingOrdersDecidesTheScreen() {
        startServer(pendingOrders(0))
        val none = openMain()
        // With no pending order the no_orders text shows, and reload restarts the screen rather
        // than refreshing it in place.
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.no_picklists_txt).visibility)
        assertEquals(context.getString(R.string.no_orders), text(none, R.id.no_picklists_txt))
        none.findViewById<View>(R.id.reload_btn).performClick()
        assertTrue(none.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)
        // Each case starts its own server with a different hook, so the previous one is stopped
        // first.
        server.stop()

        startServer(pendingOrders(1))
        // A single pending order is opened at once, with no list.
        assertEquals("1001", startedOrderNumber(openMain()))
        server.stop()

        startServer(pendingOrders(6))
        val many = openMain()
        // Six pending orders, against four in the default data, replace the list with the lookup
        // field and add no cards.
        assertEquals(View.VISIBLE, many.findViewById<View>(R.id.order_number_input).visibility)
        assertEquals(View.GONE, many.findViewById<LinearLayout>(R.id.list_container).visibility)
        assertEquals(0, many.findViewById<ViewGroup>(R.id.fragment_container).childCount)
    }

    @Test
    fun orderIsLookedUpByTypingScanningOrCamera() {
        startServer(pendingOrders(6))
        val main = openMain()
        val field = main.findViewById<CustomTextInput>(R.id.order_number_input)

        // hardware scan
        scan("1003")
        assertEquals("1003", startedOrderNumber(main))
        // Returning from the order shows the progress bar until a reload ends, after which the
        // field is empty again.
        shadowOf(main).receiveResult(Intent(context, OrderActivity::class.java), android.app.Activity.RESULT_OK, Intent())
        LoginApp.waitFor { main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        assertEquals("", field.text)

        // typed and Enter
        enter(field, "1004")
        assertEquals("1004", startedOrderNumber(main))

        // the lookup button
        field.text = "1001"
        main.findViewById<View>(R.id.lookup_btn).performClick()
        assertEquals("1001", startedOrderNumber(main))

        // the camera scan button, the field in focus as the camera answers with Enter
        field.requestFocus()
        main.findViewById<View>(R.id.scan_barcode_btn).performClick()
        cameraScan(main, "1002")
        assertEquals("1002", startedOrderNumber(main))

        // scanning again after backing out of an order
        shadowOf(main).receiveResult(Intent(context, OrderActivity::class.java), android.app.Activity.RESULT_CANCELED, Intent())
        LoginApp.waitFor { main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        scan("1003")
        assertEquals("1003", startedOrderNumber(main))
    }

    @Test
    fun unknownNumberFallsBackToTheReference() {
        startServer(pendingOrders(6))
        val main = openMain()
        val field = main.findViewById<CustomTextInput>(R.id.order_number_input)

        enter(field, "NO-SUCH-REF")
        // The error shows only after the server answers; the field is then emptied and enabled
        // again for the next try.
        LoginApp.waitFor { main.findViewById<View>(R.id.error_txt).visibility == View.VISIBLE }
        assertTrue(text(main, R.id.error_txt).contains("Order NO-SUCH-REF"))
        assertEquals("", field.text)
        assertTrue(field.isEnabled)

        // A reference matching one order opens it as its number would.
        enter(field, "PO-2026-0420")
        assertEquals("1002", startedOrderNumber(main))

        enter(field, "ASN-55120")
        // A reference matching two orders lists both as cards instead; OrderActivityTest shows
        // ASN-55120 as order 1004's reference.
        LoginApp.waitFor { main.findViewById<ViewGroup>(R.id.fragment_container).childCount == 2 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.list_container).visibility)
        tapCard(main, 1004)
        assertEquals("1004", startedOrderNumber(main))
    }
}
