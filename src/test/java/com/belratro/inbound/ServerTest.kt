package com.belratro.inbound

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.inbound.fragments.InboundLineFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.InboundServer
import start.LoginApp

/** Starts the stand-in server on 127.0.0.1 and the app the way the login app does. */
abstract class ServerTest {
    val context = RuntimeEnvironment.getApplication()
    lateinit var server: InboundServer

    @After
    fun stopServer() {
        if (this::server.isInitialized) server.stop()
    }

    /** Starts the server on the shipped data, changed first by edit. */
    fun startServer(edit: (JsonObject) -> Unit = {}) {
        val data = JsonParser.parseString(File("stubs/host/inbound-data.json").readText()).asJsonObject
        edit(data)
        val file = File.createTempFile("inbound-data", ".json")
        file.deleteOnExit()
        file.writeText(data.toString())
        server = InboundServer.start(0, TOKEN, file.path)
    }

    fun loginIntent(token: String? = TOKEN, dontScanProduct: Boolean = false): Intent =
        LoginApp.intent(context, server.rootUrl(), token, dontScanProduct)

    fun openMain(dontScanProduct: Boolean = false): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, loginIntent(dontScanProduct = dontScanProduct)).setup().get()
        LoginApp.waitFor { main.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        return main
    }

    /** Waits for an activity to be started for a result, passing over the others' requests. */
    fun startedIntent(activity: Activity, target: Class<*> = OrderActivity::class.java): Intent {
        var intent: Intent? = null
        LoginApp.waitFor {
            intent = shadowOf(activity).nextStartedActivityForResult?.intent
            intent?.component?.className == target.name
        }
        return intent!!
    }

    /** Waits for MainActivity to start OrderActivity, then starts it as Android would. */
    fun openedOrder(main: MainActivity): OrderActivity {
        val intent = startedIntent(main)
        val order = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        LoginApp.waitFor { order.findViewById<View>(R.id.bigProgressBar).visibility == View.GONE }
        return order
    }

    /** Taps the card of an order in the main screen's list. */
    fun tapCard(main: MainActivity, number: Int) {
        val cards = main.findViewById<ViewGroup>(R.id.fragment_container)
        (0 until cards.childCount).map { cards.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_fragment).text.startsWith(number.toString()) }
            .findViewById<View>(R.id.linear_layout).performClick()
    }

    /** Opens an order the way staff do: its card tapped on the main screen. */
    fun openOrder(number: Int, dontScanProduct: Boolean = false): OrderActivity {
        val main = openMain(dontScanProduct)
        tapCard(main, number)
        return openedOrder(main)
    }

    fun cards(order: OrderActivity) =
        order.supportFragmentManager.fragments.filterIsInstance<InboundLineFragment>().sortedBy { it.index }

    /** Taps + and confirms the order's VAS "before" activities when there are any. */
    fun addLine(order: OrderActivity): InboundLineFragment {
        val before = ShadowDialog.getLatestDialog()
        order.findViewById<View>(R.id.add_line_fab).performClick()
        LoginApp.waitFor(done = { true })
        if (ShadowDialog.getLatestDialog() !== before && ShadowDialog.getLatestDialog().isShowing) confirmDialog()
        return cards(order).last()
    }

    fun input(card: InboundLineFragment, id: Int): CustomTextInput = card.requireView().findViewById(id)

    fun shown(card: InboundLineFragment, id: Int): String = card.requireView().findViewById<TextView>(id).text.toString()

    fun enter(input: CustomTextInput, text: String) {
        input.text = text
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        LoginApp.waitFor(done = { true })
    }

    fun scan(barcode: String) {
        context.sendBroadcast(Intent("com.belratro.core.SCAN").putExtra("barcode", barcode))
        LoginApp.waitFor(done = { true })
    }

    /** Answers the camera scanner that the activity started: the barcode typed, then OK. */
    fun cameraScan(activity: Activity, barcode: String) {
        val camera = Robolectric.buildActivity(CameraBarcodeScannerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val views = camera.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (views.getChildAt(0) as EditText).setText(barcode)
        views.getChildAt(1).performClick()
        LoginApp.waitFor(done = { true })
    }

    /** Confirms the dialog on top: a VAS dialog's OK, or a confirm dialog's confirm button. */
    fun confirmDialog() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        if (dialog is android.app.AlertDialog) dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        else dialog.findViewById<View>(R.id.confirm_btn).performClick()
        LoginApp.waitFor(done = { true })
    }

    /** Builds an activity again from its saved state, as Android does after a turn or process death. */
    fun <T : Activity> recreated(activity: T): T {
        val state = Bundle()
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state)
        return Robolectric.buildActivity(activity.javaClass, activity.intent).setup(state).get()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    companion object {
        const val TOKEN = "test-token"
    }
}
