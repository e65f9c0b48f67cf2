/*
 * Shows one selectable row per order line from the launching intent, lets the user pick one, and
 * returns it to the caller as an InboundLine result. onCreate reads the order lines, scanned
 * quantities and last used line id from the extras, sorts the lines and adds a SelectFragment for
 * each, handing each a reference to onSelectFragment. Selection state lives in selectedFragment
 * and the done button's enabled flag, which onSelectFragment changes together. reportDone needs a
 * selection, because createInboundLine dereferences selectedFragment with !!.
 */
package com.belratro.inbound

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belratro.inbound.fragments.SelectFragment
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.OrderLine

class SelectDetailActivity : AppCompatActivity() {
    /**
     * Null whenever no row is selected; the done button is enabled exactly when this is non-null.
     */
    var selectedFragment: SelectFragment? = null
    /**
     * Filled in display order in onCreate and used to deselect the other rows when one is picked.
     */
    var fragments = ArrayList<SelectFragment>()
    private lateinit var doneBtn: Button
    private lateinit var backBtn: Button

    /**
     * Toggles the tapped row: tapping the selected row clears the selection, while tapping another
     * selects it and deselects all the others, so at most one row stays selected.
     */
    fun onSelectFragment(fragment: SelectFragment) = when (fragment.isSelected) {
        true -> {
            fragment.deselect()
            selectedFragment = null
            doneBtn.isEnabled = false
        }
        false -> {
            fragment.select()
            selectedFragment = fragment
            doneBtn.isEnabled = true
            fragments.filter { it != fragment }.forEach { it.deselect() }
        }
    }

    private fun createInboundLine(): InboundLine {
        // Throws if nothing is selected; the disabled done button keeps reportDone from reaching
        // this then.
        val selectedLine = selectedFragment!!.orderLine

        return InboundLine(selectedLine.productCode, selectedLine.productName, selectedLine.productGTIN,
                selectedLine.loadCarrier, selectedLine.quantity, selectedLine.measurementUnit,
                selectedLine.batchCode, selectedLine.serialNumber, selectedLine.expirationDate,
                selectedLine.id)
    }

    private fun reportDone() {
        val resultIntent = Intent()
        // The InboundLine copies every field of the selected order line, including its id.
        resultIntent.putExtra(getString(R.string.inboundline_result), createInboundLine())
        setResult(Activity.RESULT_OK, resultIntent)

        // check if there is a focused view and hide the soft keyboard
        currentFocus?.let {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(it.windowToken, 0)
        }

        finish()
    }

    fun back() {
        // Returns the launching intent unchanged along with the cancel code.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onBackPressed() {
        back()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The rows are built again from the intent below, so saved fragments are not restored.
        super.onCreate(null)

        // setContentView must come before findViewById
        setContentView(R.layout.activity_select_detail)

        // The extras and both arrays are required; a missing key throws here at startup.
        val orderLines = intent.extras!!.getParcelableArray(
                getString(R.string.order_lines_key))!!
        val scannedQuantities = intent.extras!!.getParcelableArray(
                getString(R.string.scanned_quantities_key))!!
        val lastUsedLineId = intent.extras!!.getString(getString(R.string.last_used_line_id_key))

        // set header
        val headerTxt = findViewById<TextView>(R.id.header_title)
        headerTxt.text = getString(R.string.product_selection_header)

        // set status bar color
        this.window.statusBarColor = this.resources.getColor(R.color.white)
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        backBtn = findViewById(R.id.back_btn)
        doneBtn = findViewById(R.id.done_btn)
        doneBtn.setOnClickListener { reportDone() }
        backBtn.setOnClickListener { back() }

        // done button is not enabled by default
        doneBtn.isEnabled = false

        // Create the corresponding number of fragments
        // Sort the order lines by number of remaining quantities (biggest first)
        fun remainingQuantities(line: OrderLine) =
                line.quantity - (scannedQuantities.first { (it as ScannedQuantity).id == line.id } as ScannedQuantity).quantity

        // the last used order line (if any) is put at the top
        val sortedOrderLines = if (orderLines.size > 1) orderLines.sortedWith(kotlin.Comparator { l, r ->
            compareValues(
                    if (lastUsedLineId != null && (l as OrderLine).id.toString() == lastUsedLineId) Double.NEGATIVE_INFINITY else -remainingQuantities(l as OrderLine),
                    if (lastUsedLineId != null && (r as OrderLine).id.toString() == lastUsedLineId) Double.NEGATIVE_INFINITY else -remainingQuantities(r as OrderLine))
        }) else orderLines.toList()

        for (orderLine in sortedOrderLines) {
            // Matched by the id's string form; a null lastUsedLineId marks no row.
            val isLastUsedOrderline = (orderLine as OrderLine).id.toString() == lastUsedLineId
            val fragment = SelectFragment(false, ::onSelectFragment, isLastUsedOrderline)
            fragment.arguments = Bundle().apply {
                putParcelable(getString(R.string.order_line_key), orderLine)
            }
            // Each row gets its own transaction, committed in loop order, so the container keeps
            // the sorted order.
            val transaction = supportFragmentManager.beginTransaction()
            fragments.add(fragment)
            transaction.add(R.id.fragment_container, fragment)
            transaction.commit()
        }
    }
}
