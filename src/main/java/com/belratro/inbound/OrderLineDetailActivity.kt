/*
 * Counts scans of one inbound order line and reports the counted quantity to the activity that
 * started it. The line and the quantity still to receive come in as intent extras. Hardware
 * scanner events and camera scanner results both go through scanCallback, which accepts a value
 * equal to the line's GTIN or product code and raises scannedQuantity by one. When the count
 * equals the wanted quantity, scanning stops and the done button returns the count with RESULT_OK;
 * back returns RESULT_CANCELED.
 */
package com.belratro.inbound

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.DummyScanner
import com.belratro.core.InfoCard
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.utils.StringUtils

/**
 * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
 */
const val RESULT_MANCO = -2

class OrderLineDetailActivity : AppCompatActivity() {

    private lateinit var backBtn: Button
    private lateinit var cameraBtn: Button
    private lateinit var errorTxt: TextView
    private lateinit var progressTxt: TextView
    private lateinit var doneBtn: Button

    private lateinit var scanner: ScannerInterface

    // Progress trackers
    private var scannedQuantity = 0.0
    /**
     * Read from the quantity_left extra; scanning is complete once scannedQuantity is exactly
     * equal to this value.
     */
    private var wantedQuantity = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_line_detail)

        // Both extras are cast without a null check, so the screen fails to start if either is
        // missing or has another type.
        val orderLine: InboundLine =
            intent.extras?.get(getString(R.string.order_line_key)) as InboundLine
        wantedQuantity = intent.extras?.get(getString(R.string.quantity_left)) as Double

        // Headerbar stuff
        val headerTxt: TextView = findViewById(R.id.header_title)
        headerTxt.text =
            getString(R.string.order_line_detail_title, orderLine.productCode)
        /** Set up the text color */
        headerTxt.setTextColor(this.getColor(R.color.white))

        backBtn = findViewById(R.id.back_btn)
        cameraBtn = findViewById(R.id.camera_btn)

        cameraBtn.isVisible = true

        /** Set style */
        window.statusBarColor = resources.getColor(R.color.dark_blue)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR


        /** Back button */

        // Change drawable color
        ContextCompat.getDrawable(this, R.drawable.back_32)?.let {
            // The drawable is wrapped and mutated before tinting, so the white tint stays on this
            // copy instead of the shared drawable.
            val wrapped: Drawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrapped.mutate(), getColor(R.color.white))
            wrapped.setBounds(0, 0, wrapped.intrinsicWidth, wrapped.intrinsicHeight)
            backBtn.setCompoundDrawables(wrapped, null, null, null)
        }

        // Change click effect
        backBtn.background = ContextCompat.getDrawable(
            this,
            R.drawable.slightly_rounded_button_background_transparent_light
        )
        backBtn.setOnClickListener { back() }

        /** Camera icon */
        // Change drawable color
        ContextCompat.getDrawable(this, R.drawable.camera_32)?.let {
            val wrapped: Drawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrapped.mutate(), getColor(R.color.white))
            wrapped.setBounds(0, 0, wrapped.intrinsicWidth, wrapped.intrinsicHeight)
            cameraBtn.setCompoundDrawables(wrapped, null, null, null)
        }

        // Change click effect
        cameraBtn.background = ContextCompat.getDrawable(
            this,
            R.drawable.slightly_rounded_button_background_transparent_light
        )

        // Info card
        findViewById<InfoCard>(R.id.order_info_card).setValues(
            mapOf(
                Pair("Productcode", orderLine.productCode!!),
                Pair("Productnaam", orderLine.productName!!),
                Pair("GTIN", StringUtils.nullToDash(orderLine.productGTIN)),
                Pair("Batch code", StringUtils.nullToDash(orderLine.batchCode))
            )
        )

        errorTxt = findViewById(R.id.error_txt)
        progressTxt = findViewById(R.id.progress_txt)


        // Shows the starting count, for example "0 / 4", using the scan_progress format with two
        // placeholders.
        val progressText = String.format(
            getString(R.string.scan_progress),
            StringUtils.formatNumber(this, scannedQuantity),
            StringUtils.formatNumber(this, wantedQuantity)
        )
        progressTxt.text = progressText
        doneBtn = findViewById(R.id.done_btn)
        doneBtn.setOnClickListener { reportDone() }

        cameraBtn.setOnClickListener {
            // The camera scanner reports through a shared callback, so it is set to this line's
            // check before the scanner activity starts.
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String -> scanCallback(orderLine, value) }
            startActivity(Intent(this, CameraBarcodeScannerActivity::class.java))
        }
        // Setup scanner
        try {
            // On devices where Scanner cannot be created, a DummyScanner keeps the lateinit field
            // set for register and unregister.
            this.scanner = Scanner(this)
        } catch (e: Exception) {
            this.scanner = DummyScanner()
        }

        findViewById<ConstraintLayout>(R.id.scanning_layout).isVisible = true
        this.scanner.register { scanCallback(orderLine, it) }
    }

    private fun scanCallback(
        orderLine: InboundLine,
        scannedValue: String
    ) {
        clearError()
        // Either code is accepted. On a mismatch the error names the GTIN if it is not empty, or
        // else the product code, and the count stays unchanged.
        if (scannedValue != orderLine.productGTIN && scannedValue != orderLine.productCode) {
            showError(
                R.string.gtin_doesnt_match,
                if (!StringUtils.checkIfEmpty(orderLine.productGTIN)) orderLine.productGTIN.toString() else orderLine.productCode.toString()
            )
            return
        }

        incrementScanned()
    }

    private fun reportDone() {
        val intent = Intent()
        // The caller reads the counted quantity from detail_result_key, which may be below the
        // wanted quantity if done is pressed early.
        intent.putExtra(getString(R.string.detail_result_key), this.scannedQuantity)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner.unregister()
    }

    private fun incrementScanned() {

        // Each accepted scan adds exactly one. Example: with a wanted quantity of 3.0 the third
        // match makes the values equal, shows the green check and calls doneScanning.
        this.scannedQuantity++
        val progressText = String.format(
            getString(R.string.scan_progress),
            StringUtils.formatNumber(this, this.scannedQuantity),
            StringUtils.formatNumber(this, wantedQuantity)
        )
        progressTxt.text = progressText
        if (this.scannedQuantity == wantedQuantity) {
            progressTxt.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, 0, R.drawable.ic_check_24_green
            )
            doneScanning()
        }
    }

    private fun doneScanning() {
        // Stops hardware and camera scans counting beyond the wanted quantity.
        scanner.unregister()
        // Camera scanning is turned off as well, and done is enabled so the result can be
        // reported.
        cameraBtn.isEnabled = false
        doneBtn.isEnabled = true
    }

    @Suppress("SameParameterValue")
    private fun showError(txt: Int, vararg variables: String) {
        errorTxt.isVisible = true
        // The variables are spread into String.format, so their count must match the placeholders
        // of the resource.
        errorTxt.text = String.format(getString(txt), *variables)
    }

    private fun clearError() {
        errorTxt.isVisible = false
        errorTxt.text = ""
    }

    fun back() {
        // The intent that started this screen is returned as the result data.
        setResult(Activity.RESULT_CANCELED, this.intent)
        finish()
    }

    /**
     * The system back key takes the same path as the back button, so the caller always receives
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        back()
    }
}
