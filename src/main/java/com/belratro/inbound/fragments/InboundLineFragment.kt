/*
 * Walks one inbound order line through the product, quantity and load carrier steps, each drawn by
 * setProgress, while a hardware scanner, camera scans and typed input all write into the same
 * inputs. A product is matched against the order's lines, or looked up on the server for
 * unrestricted orders; the quantity is typed or returned by OrderLineDetailActivity; the load
 * carrier is typed, scanned or generated. Each reported quantity becomes a ScannedPair handed to
 * the host, which must implement HandlesInboundLineEvents. enable() snapshots the inputs so
 * stateHasChanged can tell the host whether anything was edited, and disable() greys the card and
 * stops the scanner.
 */
package com.belratro.inbound.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.VAS.VASManager
import com.belratro.core.VAS.VASTrigger
import com.belratro.inbound.OrderLineDetailActivity
import com.belratro.inbound.R
import com.belratro.inbound.RESULT_MANCO
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.Order
import com.belratro.inbound.models.OrderLine
import com.belratro.inbound.models.ScannedPair
import com.belratro.inbound.utils.InboundLineFragmentProgress
import com.belratro.inbound.utils.StringUtils
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

import unnamed.LocationDialog

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_ORDER = "order"
private const val ARG_INITIAL_SCANNED_PAIR = "initially_scanned_pair"
private const val ARG_INDEX = "index"

/**
 * Turns the input into a tap-to-pick date field: typing and focus are switched off, and each tap
 * opens a new DatePickerDialog whose choice is written as yyyy-MM-dd. The calendar lives across
 * taps, so the dialog first opens on today and later on the last picked date.
 */
fun CustomTextInput.transformIntoDatePicker(
    context: Context,
    maxDate: Date? = null
) {
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false

    val myCalendar = Calendar.getInstance()
    val datePickerOnDataSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            // DatePickerDialog months are zero-based like Calendar.MONTH, so the value goes in
            // unchanged.
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
            setText(sdf.format(myCalendar.time))
        }

    setOnClickListener {
        DatePickerDialog(context, datePickerOnDataSetListener, myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).run {
            show()
        }
    }
}

class InboundLineFragment : Fragment() {
    /**
     * Set in onAttach; internal so the scan listener classes can reach the host and cast it to
     * AppCompatActivity.
     */
    internal lateinit var handlesInboundLineEvents: HandlesInboundLineEvents
    /**
     * The line being built; its fields are filled from the inputs, the matched order line or
     * server responses, and it is wrapped in each ScannedPair handed to the host.
     */
    lateinit var row: InboundLine
    /**
     * Input snapshot from the last enable(); it starts null and is cleared on an edit-button step
     * back, which makes stateHasChanged report a change because getState never returns null.
     */
    private var onEnabledState: OrderLineFragmentState? = null
    private var progress = InboundLineFragmentProgress.PRODUCT
    /**
     * Pair already recorded with the host for this line, or null; it is replaced whenever a new
     * pair is recorded and is excluded when asking the host for the already scanned quantity.
     */
    internal var initialScannedPair: ScannedPair? = null
    /**
     * Internal so DeleteStockMutationRequest can build headers from it; it also holds the root URL
     * and default printer read here.
     */
    internal lateinit var sharedPref: SharedPreferences
    private lateinit var order: Order
    private var scanner: Scanner? = null
    private lateinit var errorLayout: ConstraintLayout
    private lateinit var errorTxt: TextView

    /**
     * Internal so ScannedProductQuantityAction can launch OrderLineDetailActivity; the result
     * comes back through reportQuantityEnteredFinished.
     */
    internal lateinit var orderLineDetailActivityLauncher: ActivityResultLauncher<Intent>

    private lateinit var quantityTxt: TextView
    private lateinit var productTxt: TextView
    private lateinit var remainingTxt: TextView
    private lateinit var loadcarrierTxt: TextView

    private lateinit var quantityTxtVal: TextView
    private lateinit var productTxtVal: TextView
    private lateinit var remainingTxtVal: TextView
    private lateinit var loadcarrierTxtVal: TextView

    private lateinit var cardHeaderTxt: TextView
    private lateinit var inputHeaderTxt: TextView

    private lateinit var productInputLayout: LinearLayout
    private lateinit var quantityInputLayout: LinearLayout
    private lateinit var loadCarrierInputLayout: LinearLayout
    /**
     * Inputs marked internal are written by the camera text listener classes.
     */
    internal lateinit var productInput: CustomTextInput
    private lateinit var quantityInput: CustomTextInput
    internal lateinit var loadCarrierInput: CustomTextInput
    internal lateinit var batchCodeInput: CustomTextInput
    internal lateinit var serialNumberInput: CustomTextInput
    internal lateinit var expirationDateInput: CustomTextInput

    private lateinit var productBarcodeBtn: Button
    private lateinit var loadCarrierBarcodeBtn: Button
    private lateinit var generateLoadCarrierBtn: Button

    private lateinit var batchCodeBarcodeBtn: Button
    private lateinit var serialNumberBarcodeBtn: Button
    private lateinit var expirationDateBarcodeBtn: Button
    private lateinit var addInfoBtn: Button
    private lateinit var extraInfoLayout: LinearLayout

    private lateinit var deleteBtn: Button
    private lateinit var cameraBtn: Button
    private lateinit var editBtn: Button

    private lateinit var card: MaterialCardView

    /**
     * Gates the camera scan buttons; set only by enable() and disable().
     */
    private var isEnabled = false

    /**
     * Position among the host's lines and the total line count; the header shows them as
     * (index+1/total), e.g. index 2 of 5 gives (3/5).
     */
    var index: Int = -1
    var numberOfFragments: Int = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time with ClassCastException rather than at the first callback.
        handlesInboundLineEvents = context as? HandlesInboundLineEvents ?: throw ClassCastException("$context must implement HandlesInboundLineEvents")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPref = requireActivity().getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // order must be present, as !! throws otherwise; without any arguments index stays -1 and
        // order is never set.
        arguments?.let {
            index = it.getInt(ARG_INDEX)
            order = it.getParcelable(ARG_ORDER)!!
            initialScannedPair = it.getParcelable(ARG_INITIAL_SCANNED_PAIR)
        }

        // row is public, so a value assigned before onCreate is kept; otherwise the line starts
        // empty.
        if(!this::row.isInitialized) {
            row = InboundLine(null, null, null, null, null,
                null, null, null, null, null, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_order_line, container, false)

        // Registered in onCreateView, before the fragment is started, as the Activity Result API
        // requires.
        orderLineDetailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val data: Intent? = result.data
            // Missing data or extra gives 0.0; the result code then decides in
            // reportQuantityEnteredFinished whether a pair is recorded.
            val scannedQuantity: Double = data?.getDoubleExtra(getString(R.string.detail_result_key), 0.0) ?: 0.0

            reportQuantityEnteredFinished(scannedQuantity, result.resultCode)
        }

        card = view.findViewById(R.id.fragment_card)
        errorLayout = view.findViewById(R.id.error_layout)
        errorTxt = view.findViewById(R.id.error_txt)
        cardHeaderTxt = view.findViewById(R.id.product_txt_2)
        // Placeholder until onViewCreated's setProgress replaces it with the (n/total) header.
        cardHeaderTxt.text = getString(R.string.scan_product)
        inputHeaderTxt = view.findViewById(R.id.input_header_txt)

        productInputLayout = view.findViewById(R.id.product_input_layout)
        quantityInputLayout = view.findViewById(R.id.quantity_input_layout)
        loadCarrierInputLayout = view.findViewById(R.id.loadcarrier_input_layout)
        productInput = view.findViewById(R.id.product_input)
        // Each listed action runs the product check; returning false lets the input continue its
        // default handling.
        productInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_NULL -> {
                    checkScannedProduct()
                }

                KeyEvent.KEYCODE_ENTER -> {
                    checkScannedProduct()
                }

                EditorInfo.IME_ACTION_DONE -> {
                    checkScannedProduct()
                }

                else -> {}
            }
            false
        }
        // Restores values already on row, for example one set before creation.
        productInput.setText(row.productCode)
        quantityInput = view.findViewById(R.id.quantity_input)
        quantityInput.setOnEditorActionListener{ _, actionId, event ->
            clearError()
            // Any of these three signals validates the typed quantity; clearError runs first, so
            // an earlier message goes away even when nothing is submitted.
            if(actionId == EditorInfo.IME_ACTION_DONE
                || event.keyCode == KeyEvent.KEYCODE_ENTER
                || actionId == EditorInfo.IME_NULL) {
                checkQuantity(quantityInput.text.toString())
            }
            false
        }

        loadCarrierInput = view.findViewById(R.id.load_carrier_input)
        // Any editor action on the load carrier finishes the line: the text is stored, the card
        // shows COMPLETE, and the host moves on with the edited flag from stateHasChanged.
        loadCarrierInput.setOnEditorActionListener{ _, _, _ ->
            row.loadCarrier = loadCarrierInput.text.toString()
            setProgress(InboundLineFragmentProgress.COMPLETE)
            handlesInboundLineEvents.onNextClick(index, stateHasChanged())

            false
        }
        loadCarrierInput.setText(row.loadCarrier)


        productTxt = view.findViewById(R.id.product)
        loadcarrierTxt = view.findViewById(R.id.loadcarrier)
        quantityTxt = view.findViewById(R.id.quantity)
        remainingTxt = view.findViewById(R.id.remaining)
        productTxtVal = view.findViewById(R.id.product_txt)
        loadcarrierTxtVal = view.findViewById(R.id.loadcarrier_txt)
        quantityTxtVal = view.findViewById(R.id.quantity_txt)
        remainingTxtVal = view.findViewById(R.id.remaining_txt)

        productBarcodeBtn = view.findViewById(R.id.scan_product_btn)
        // Camera scanning works only on an enabled card; the callback is set before the scanner
        // activity starts so its result reaches ProductInputTextListener.
        productBarcodeBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            CameraBarCodeScannerActivityCallbackManager.setCallback(
                ProductInputTextListener(this)
            )
            startActivity(Intent(handlesInboundLineEvents as AppCompatActivity?, CameraBarcodeScannerActivity::class.java))
        }

        loadCarrierBarcodeBtn = view.findViewById(R.id.scan_loadcarrier_btn)
        // Same flow as the product button, routing the camera result to the load carrier input.
        loadCarrierBarcodeBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            CameraBarCodeScannerActivityCallbackManager.setCallback(
                LoadCarrierInputTextListener(this)
            )
            startActivity(Intent(handlesInboundLineEvents as AppCompatActivity?, CameraBarcodeScannerActivity::class.java))
        }

        // The batch, serial and expiration buttons repeat this pattern, each with its own
        // listener.
        batchCodeBarcodeBtn = view.findViewById(R.id.scan_batchcode_btn)
        batchCodeBarcodeBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            CameraBarCodeScannerActivityCallbackManager.setCallback(
                BatchCodeInputTextListener(this)
            )
            startActivity(Intent(handlesInboundLineEvents as AppCompatActivity?, CameraBarcodeScannerActivity::class.java))
        }

        serialNumberBarcodeBtn = view.findViewById(R.id.scan_serial_number_btn)
        serialNumberBarcodeBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            CameraBarCodeScannerActivityCallbackManager.setCallback(
                SerialNumberInputTextListener(this)
            )
            startActivity(Intent(handlesInboundLineEvents as AppCompatActivity?, CameraBarcodeScannerActivity::class.java))
        }

        expirationDateBarcodeBtn = view.findViewById(R.id.scan_expiration_date_btn)
        expirationDateBarcodeBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            CameraBarCodeScannerActivityCallbackManager.setCallback(
                ExpirationDateInputTextListener(this)
            )
            startActivity(Intent(handlesInboundLineEvents as AppCompatActivity?, CameraBarcodeScannerActivity::class.java))
        }

       val context = requireContext()
        batchCodeInput = view.findViewById(R.id.batch_code_input)
        serialNumberInput = view.findViewById(R.id.serial_number_input)
        expirationDateInput = view.findViewById(R.id.expiration_date_input)
        // Makes the expiration input a picker, so it is filled by the dialog or by scans rather
        // than typed.
        expirationDateInput.transformIntoDatePicker(context, Date())
        extraInfoLayout = view.findViewById(R.id.extra_info_layout)
        // Extra fields start collapsed; addInfoBtn toggles them.
        extraInfoLayout.visibility = View.GONE

        // Batch and serial editor actions copy the text into row without changing the step.
        batchCodeInput.setOnEditorActionListener{ _, _, _ ->
            row.batchCode = batchCodeInput.text.toString()
            false
        }
        batchCodeInput.setText(row.batchCode)

        serialNumberInput.setOnEditorActionListener{ _, _, _ ->
            row.serialNumber = serialNumberInput.text.toString()
            false
        }
        serialNumberInput.setText(row.serialNumber)

        expirationDateInput.setOnEditorActionListener{ _, _, _ ->
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            row.expirationDate = StringUtils.parseDateFromLocalized(sdf, expirationDateInput.text.toString())
            false
        }
        // Fills the picker from row's stored expiration date through the same helper and format.
        expirationDateInput.setText(StringUtils.parseDateFromLocalized(
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()), row.expirationDate.toString()))

        generateLoadCarrierBtn = view.findViewById(R.id.generate_lc_btn)
        generateLoadCarrierBtn.setOnClickListener {
            // Without a location on the order the user picks one in LocationDialog, whose result
            // goes to generateLoadCarrier.
            if(order.location == null) {
                showLocationDialog()
            } else {
                generateLoadCarrier(order.location!!)
            }
        }

        addInfoBtn = view.findViewById(R.id.add_info_btn)
        addInfoBtn.setOnClickListener {
            // Toggles the extra fields, pointing the arrow icon down when hidden and up when
            // shown.
            if(extraInfoLayout.visibility == View.VISIBLE) {
                extraInfoLayout.visibility = View.GONE
                addInfoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down, 0, 0, 0)
            } else {
                extraInfoLayout.visibility = View.VISIBLE
                addInfoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up, 0, 0, 0)
            }
        }

        deleteBtn = view.findViewById(R.id.delete_btn)
        deleteBtn.setOnClickListener {
            // Lines with no recorded pair are removed at once; recorded ones first delete their
            // server stock mutation, and the line is removed only after that succeeds.
            AlertDialog.Builder(this.activity)
                .setMessage(getString(R.string.confirm_remove_line))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    if (initialScannedPair == null) {
                        handlesInboundLineEvents.deleteFragment(index, initialScannedPair)
                    } else {
                        deleteStockMutation(DeleteFragmentAction(this))
                    }
                }
                .setNegativeButton(getString(R.string.no)) { _, _ -> }
                .show()
        }

        cameraBtn = view.findViewById(R.id.camera_btn)
        cameraBtn.setOnClickListener{
            // The host does the capture; the fragment passes only its index.
            handlesInboundLineEvents.captureLineImage(index)
        }

        editBtn = view.findViewById(R.id.edit_btn)
        editBtn.setOnClickListener{
            // Steps back one stage per tap; PRODUCT and LOADING are left as they are.
            when (progress) {
                InboundLineFragmentProgress.QUANTITY -> {
                    this.onEnabledState = null
                    setProgress(InboundLineFragmentProgress.PRODUCT)
                }
                InboundLineFragmentProgress.LOADCARRIER -> {
                    this.onEnabledState = null
                    setProgress(InboundLineFragmentProgress.QUANTITY)
                }
                InboundLineFragmentProgress.COMPLETE -> {
                    this.onEnabledState = null
                    setProgress(InboundLineFragmentProgress.LOADCARRIER)
                }
                else -> {}
            }
        }

        // If constructing Scanner throws, scanner stays null and every later use skips it, leaving
        // camera and typed input.
        try {
            scanner = Scanner(view.context)
        } catch (ignored: Exception) {}

        val isLast = handlesInboundLineEvents.getIsLast(index)
        // Only the first line starts enabled; other lines keep isEnabled false until enable() is
        // called.
        if(index == 0) {
            enable()
        }
        // A line opened with an already recorded pair replays its quantity with
        // skipOnLineScanComplete set, so the host is not told about a pair it already holds. A
        // zero quantity uses code RESULT_MANCO instead of RESULT_OK.
        if(initialScannedPair != null) {
            // Shows the stored load carrier before the replay, since reportQuantityEnteredFinished
            // copies a non-empty load carrier input back into row.
            loadCarrierInput.setText(row.loadCarrier)

            if(initialScannedPair!!.scannedQuantity == 0.0) {
                reportQuantityEnteredFinished(initialScannedPair!!.scannedQuantity,
                    RESULT_MANCO, true)
            } else {
                reportQuantityEnteredFinished(initialScannedPair!!.scannedQuantity,
                    Activity.RESULT_OK, true)
            }
            // Replayed lines other than the last are greyed out, leaving the last one ready for
            // editing.
            if(!isLast) disable()
        }


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreateView, so this choice wins over the LOADCARRIER step set by a replay:
        // a line whose row already has a load carrier opens as COMPLETE.
        if(row.loadCarrier == null) {
            setProgress(InboundLineFragmentProgress.PRODUCT)
        } else {
            setProgress(InboundLineFragmentProgress.COMPLETE)
        }
    }

    /**
     * Validates typed text in order: not a number, more than is still open (restricted orders
     * only), then negative; only a passing value is reported as RESULT_OK.
     */
    fun checkQuantity(quantityStr: String) {
        val enteredQuantity  = quantityStr.toDoubleOrNull()
        if(enteredQuantity == null) {
            showError(R.string.error_invalid_amount)
            return
        }

        if (order.type != "inbound_unrestricted") {
            // Open quantity is ordered minus what other pairs hold, e.g. 10 ordered and 4 recorded
            // elsewhere gives 6, so typing 7 shows an error quoting 6.
            val wantedQuantity = row.orderLineQuantity!!.minus(
                handlesInboundLineEvents.getAlreadyScannedQuantity(
                    row.orderLineId!!,
                    initialScannedPair
                )
            )

            if (enteredQuantity > wantedQuantity) {
                showError(
                    R.string.error_invalid_amount_too_much,
                    StringUtils.formatNumber(requireContext(), wantedQuantity)
                )
                return
            }
        }

        // Reached by unrestricted orders too, which skip the upper bound.
        if(enteredQuantity < 0) {
            showError(R.string.error_invalid_amount)
            return
        }

        reportQuantityEnteredFinished(enteredQuantity, Activity.RESULT_OK)
    }

    /**
     * Redraws the card for a step: the summary texts are refreshed from the inputs, then the step
     * decides which inputs, labels and values are visible.
     */
    internal fun setProgress(progress: InboundLineFragmentProgress) {
        this.progress = progress

        productTxtVal.text = productInput.text.toString()
        quantityTxtVal.text = quantityInput.text.toString()
        // The formatted quantity and remaining update only when the quantity parses; otherwise the
        // earlier remaining text stays. Remaining is ordered minus other pairs minus this entry,
        // e.g. 10 - 4 - 3 = 3, and unrestricted orders show 0.
        quantityInput.text?.toDoubleOrNull()?.let {
            quantityTxtVal.text = StringUtils.formatNumber(
                requireContext(),
                quantityInput.text?.toDouble()
            )

            if (order.type != "inbound_unrestricted") {
                remainingTxtVal.text = StringUtils.formatNumber(
                    requireContext(),
                    row.orderLineQuantity!!.minus(
                        handlesInboundLineEvents.getAlreadyScannedQuantity(
                            row.orderLineId!!,
                            initialScannedPair
                        )
                    ).minus(quantityInput.text?.toDouble()!!)
                )
            } else {
                remainingTxtVal.text = "0"
            }
        }

        loadcarrierTxtVal.text = loadCarrierInput.text.toString()

        cardHeaderTxt.text = "(%d/%d)".format(index+1, numberOfFragments)

        var drawable: Int? = null
        // The input header is hidden only in COMPLETE, and the extra fields are collapsed in every
        // step except PRODUCT.
        when(progress) {
            InboundLineFragmentProgress.PRODUCT -> {
                drawable = R.drawable.progress_loadcarrier
                inputHeaderTxt.visibility = View.VISIBLE
                productInputLayout.visibility = View.VISIBLE
                quantityInputLayout.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE
                inputHeaderTxt.text = getString(R.string.scan_product)

                productTxt.visibility = View.GONE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.GONE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                editBtn.visibility = View.GONE
                inputHeaderTxt.visibility = View.VISIBLE
            }
            InboundLineFragmentProgress.QUANTITY -> {
                drawable = R.drawable.progress_quantity
                inputHeaderTxt.visibility = View.VISIBLE
                productInputLayout.visibility = View.GONE
                quantityInputLayout.visibility = View.VISIBLE
                loadCarrierInputLayout.visibility = View.GONE
                inputHeaderTxt.text = getString(R.string.quantity)

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                editBtn.visibility = View.VISIBLE

                extraInfoLayout.visibility = View.GONE
                inputHeaderTxt.visibility = View.VISIBLE
            }
            InboundLineFragmentProgress.LOADCARRIER -> {
                drawable = R.drawable.progress_quantity
                inputHeaderTxt.visibility = View.VISIBLE
                productInputLayout.visibility = View.GONE
                quantityInputLayout.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.VISIBLE
                inputHeaderTxt.text = getString(R.string.load_carrier_input_hint)

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.VISIBLE
                remainingTxt.visibility = View.VISIBLE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.VISIBLE
                remainingTxtVal.visibility = View.VISIBLE

                editBtn.visibility = View.VISIBLE

                extraInfoLayout.visibility = View.GONE
                inputHeaderTxt.visibility = View.VISIBLE
            }
            InboundLineFragmentProgress.COMPLETE -> {
                drawable = R.drawable.progress_done
                inputHeaderTxt.visibility = View.VISIBLE
                productInputLayout.visibility = View.GONE
                quantityInputLayout.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE
                inputHeaderTxt.text = getString(R.string.after)

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.VISIBLE
                quantityTxt.visibility = View.VISIBLE
                remainingTxt.visibility = View.VISIBLE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.VISIBLE
                quantityTxtVal.visibility = View.VISIBLE
                remainingTxtVal.visibility = View.VISIBLE

                editBtn.visibility = View.VISIBLE

                extraInfoLayout.visibility = View.GONE
                inputHeaderTxt.visibility = View.GONE
            }
            InboundLineFragmentProgress.LOADING -> {
                drawable = R.drawable.progress_loading
                inputHeaderTxt.visibility = View.VISIBLE
                productInputLayout.visibility = View.VISIBLE
                quantityInputLayout.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE
                inputHeaderTxt.text = getString(R.string.scan_product)

                productTxt.visibility = View.GONE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.GONE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                editBtn.visibility = View.GONE

                extraInfoLayout.visibility = View.GONE
                inputHeaderTxt.visibility = View.VISIBLE
            }
        }
        cardHeaderTxt.setCompoundDrawablesWithIntrinsicBounds(drawable!!, 0, 0, 0)
        // Converts 5 dp to pixels, e.g. 10 px at density 2.0.
        cardHeaderTxt.compoundDrawablePadding = (5 * resources.displayMetrics.density).toInt()
    }

    /**
     * Deletes the server stock mutation tied to the recorded pair, then runs onSuccess; with no
     * pair or an empty mutation id it runs onSuccess at once without a request.
     */
    private fun deleteStockMutation(onSuccess: () -> Unit) {
        if(initialScannedPair?.stockMutation.isNullOrEmpty()) {
            onSuccess()
            return
        }

        // The server root URL comes from shared preferences and prefixes every request in this
        // class.
        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$rootUrl/api/v1/inventory/stockmutation/${initialScannedPair!!.stockMutation}/"

        val data = JSONObject()

        // A ParseError also counts as success, as JsonObjectRequest reports one when a reply body
        // is not a JSON object, such as an empty body on DELETE. Other errors show a message and
        // keep the line.
        val deleteStockMutationRequest = DeleteStockMutationRequest(
            url,
            data,
            this,
            {
                onSuccess()
            },
            { error: VolleyError ->
                if(error is com.android.volley.ParseError) {
                    onSuccess()
                } else {
                    showError(Http.getErrorMsg(error), "")
                }
            }
        )
        // 30 second timeout and no retries, so a slow reply ends in an error rather than a second
        // DELETE.
        deleteStockMutationRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Http.queue.add(deleteStockMutationRequest)
    }

    /**
     * POSTs the location to the order's generate_loadcarrier endpoint; the returned label becomes
     * the load carrier and finishes the line the same way a typed one does.
     */
    private fun generateLoadCarrier(
        locationPK: String
    ) {

        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$rootUrl/api/v1/orders/inboundorderpicklist/${order.id}/generate_loadcarrier/"

        val data = JSONObject()
        data.put("location", locationPK)

        // The printer field is sent only when a default printer is saved.
        if (sharedPref.getString(getString(R.string.default_printer_key), null) != null) {
            data.put("printer", sharedPref.getString(getString(R.string.default_printer_key), null))
        }

        Http.makeApiPOSTRequest(
            requireContext(),
            url,
            data,
            { response: JSONObject ->
                loadCarrierInput.setText(response.optString("label"))
                // optString gives an empty string when the reply has no label, and that becomes
                // the load carrier.
                row.loadCarrier = response.optString("label")
                setProgress(InboundLineFragmentProgress.COMPLETE)
                handlesInboundLineEvents.onNextClick(index, stateHasChanged())
            },
            { error: VolleyError ->
                showError(Http.getErrorMsg(error), "")
            }
        )
    }

    /**
     * Any result code ends at the LOADCARRIER step. Only RESULT_OK and RESULT_MANCO record a new
     * pair with the host.
     */
    internal fun reportQuantityEnteredFinished(scannedQuantity: Double, resultCode: Int, skipOnLineScanComplete: Boolean = false) {
        // Set input value
        quantityInput.setText(scannedQuantity.toString())

            // Set optional values on the order row

            val batchCode = batchCodeInput.text
            val serialNumber = serialNumberInput.text
            val expirationDate = expirationDateInput.text
            val loadCarrierCode = loadCarrierInput.text

            // Only non-empty inputs overwrite row, so values filled from the order line survive
            // blank inputs.
            if (!batchCode.isNullOrEmpty()) {
                row.batchCode = batchCode
            }

            if (!serialNumber.isNullOrEmpty()) {
                row.serialNumber = serialNumber
            }

            if (!expirationDate.isNullOrEmpty()) {
                row.expirationDate = expirationDate
            }

            if (!loadCarrierCode.isNullOrEmpty()) {
                row.loadCarrier = loadCarrierCode
            }

        when (resultCode) {
            // The new pair keeps the previous pair's stock mutation id, replaces that pair at the
            // host and becomes initialScannedPair, so later quantity checks exclude it. A replay
            // passes skipOnLineScanComplete and records nothing.
            Activity.RESULT_OK -> {
                if(!skipOnLineScanComplete) {
                    val sp = ScannedPair(row, scannedQuantity)
                    sp.stockMutation = initialScannedPair?.stockMutation
                    handlesInboundLineEvents.onLineQuantityScanComplete(
                        index,
                        sp,
                        initialScannedPair
                    )
                    initialScannedPair = sp
                }
            }
            // RESULT_MANCO records a pair exactly as RESULT_OK does.
            RESULT_MANCO -> {
                if(!skipOnLineScanComplete) {
                    val sp = ScannedPair(row, scannedQuantity)
                    sp.stockMutation = initialScannedPair?.stockMutation
                    handlesInboundLineEvents.onLineQuantityScanComplete(
                        index,
                        sp,
                        initialScannedPair
                    )
                    initialScannedPair = sp
                }
            }
            else -> { }
        }

        setProgress(InboundLineFragmentProgress.LOADCARRIER)
    }

    fun reMark(nFragments: Int) {
        this.numberOfFragments = nFragments
        // Lines without a recorded pair are disabled and get the new header. Recorded ones are
        // redrawn so the header shows the new count.
        if(initialScannedPair == null) {
            disable()
            cardHeaderTxt.text = "(%d/%d)".format(index+1, numberOfFragments)
        } else {
            setProgress(this.progress)
        }
    }

    /**
     * The scanner callback writes into this view's inputs, so it is released with the view and
     * again on destroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        scanner?.unregister()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.unregister()
    }

    /**
     * Matches the scanned SKU or GTIN to an order line with a positive quantity, fills row and
     * inputs from it, then shows VASManager's BEFORE-trigger dialog before quantity capture;
     * unrestricted orders look unknown products up on the server.
     */
    fun checkScannedProduct() {
        val skuOrGtin = productInput.text.toString()
        val batchCode = batchCodeInput.text.toString()
        val serialNumber = serialNumberInput.text.toString()
        val expirationDate = expirationDateInput.text.toString()
        // The input holds yyyy-MM-dd, while OrderLine holds the local short date.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        clearError()
        var orderLine: OrderLine?
        val orderLines = order.lines.filter { (it.productCode == skuOrGtin || it.productGTIN == skuOrGtin) && it.quantity > 0.0 }
        // Two open lines for one SKU, say with batches A and B, are told apart by the batch,
        // serial and expiration inputs, which must all equal the line's values; with a single
        // candidate those inputs are ignored.
        if (orderLines.size > 1) {
            orderLine = orderLines.firstOrNull { it.batchCode == batchCode && it.serialNumber == serialNumber && StringUtils.parseDateFromLocalized(dateFormat, it.expirationDate) == expirationDate }
        } else {
            orderLine = orderLines.firstOrNull()
        }

        row.productCode = productInput.text.toString()

        // No match: plain inbound orders reject the code and clear the input, unrestricted orders
        // query by code and then by GTIN when nothing is found, and any other type returns with
        // nothing shown.
        if(orderLine == null) {
            if(order.type == "inbound") {
                showError(R.string.product_doesnt_match)
                productInput.setText("")
                return
            } else if(order.type == "inbound_unrestricted") {
                // Unrestricted orders accept any product the server knows, looked up by code
                // first.
                val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)

                Http.makeApiGETRequest(requireContext(),
                    "$rootUrl/api/v1/products/product?code=${productInput.text}", { result: JSONObject ->
                    val products = result.optJSONArray("results")
                    if(products!!.length() > 0) {
                        checkScannedProductOnSuccess(row, products.optJSONObject(0))
                    } else {
                        // The GTIN lookup goes through the listener classes, which apply the
                        // product, show product_doesnt_exist or show a toast.
                        Http.makeApiGETRequest(requireContext(),
                            "$rootUrl/api/v1/products/product?gtin=${productInput.text}",
                            ScannedProductSuccessListener(this, row),
                            ScannedProductErrorListener(this)
                        )
                    }
                }, { error: VolleyError ->
                    Toast.makeText(context, getString(Http.getErrorMsg(error)).format("Server"), Toast.LENGTH_SHORT).show()
                })
                return
            }
            return
        }

        // Every field comes from the matched line, overwriting anything typed earlier, including
        // the load carrier.
        row.productCode = orderLine.productCode
        row.productName = orderLine.productName
        row.productGTIN = orderLine.productGTIN
        row.loadCarrier = orderLine.loadCarrier
        row.measurementUnit = orderLine.measurementUnit
        row.batchCode = orderLine.batchCode
        row.serialNumber = orderLine.serialNumber
        row.expirationDate = StringUtils.parseDateFromLocalized(dateFormat, orderLine.expirationDate)
        row.orderLineQuantity = orderLine.quantity
        row.orderLineId = orderLine.id

        // Inputs are synced so getState, the scanner routing and reportQuantityEnteredFinished see
        // the matched values.
        batchCodeInput.setText(orderLine.batchCode)
        serialNumberInput.setText(orderLine.serialNumber)
        expirationDateInput.setText(row.expirationDate)

        // The row's data is complete before the BEFORE-trigger activities are shown, and the rest
        // of the flow continues in ScannedProductQuantityAction.
        VASManager.showDialogForActivitiesWithTrigger(
            this.requireContext(),
            VASTrigger.BEFORE,
            row.orderLineId,
            ScannedProductQuantityAction(
                orderLine,
                row,
                this
            )
        )
    }

    /**
     * Applies a server product to row, taking the name from the first translation. Without
     * mustScan the quantity is typed; otherwise the card is disabled and OrderLineDetailActivity
     * opens, with no quantity_left extra, unlike ScannedProductQuantityAction.
     */
    internal fun checkScannedProductOnSuccess(row: InboundLine, result: JSONObject) {
        row.productCode = result.optString("code")
        row.productName = result.optJSONArray("translations")?.getJSONObject(0)?.optString("name")
        row.productGTIN = result.optString("gtin")
        val mustManuallyEnterQuantity = !row.mustScan
        if(mustManuallyEnterQuantity) {
            setProgress(InboundLineFragmentProgress.QUANTITY)
        } else {
            val intent = Intent(
                context,
                OrderLineDetailActivity::class.java
            )
            intent.putExtra(getString(R.string.order_line_key), row)
            disable()
            orderLineDetailActivityLauncher.launch(intent)
        }
    }

    /**
     * Sets alpha only on leaf views: alpha on nested groups would multiply, so a view two groups
     * deep would show at 0.125 instead of 0.5.
     */
    private fun setTransparencyForViewGroup(viewGroup: ViewGroup, transparency: Float) {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                setTransparencyForViewGroup(child, transparency)
            } else {
                child.alpha = transparency
            }
        }
    }

    /**
     * The guards let disable run before every view exists, but card has none, so onCreateView must
     * have run. Gives the card a semi-transparent white background and half alpha and stops
     * scanning.
     */
    fun disable() {
        if(this::cardHeaderTxt.isInitialized) cardHeaderTxt.isEnabled = false
        if(this::productInput.isInitialized) productInput.isEnabled = false
        if(this::loadCarrierInput.isInitialized) loadCarrierInput.isEnabled = false
        if(this::generateLoadCarrierBtn.isInitialized) generateLoadCarrierBtn.isEnabled = false
        if(this::batchCodeInput.isInitialized) batchCodeInput.isEnabled = false
        if(this::serialNumberInput.isInitialized) serialNumberInput.isEnabled = false
        if(this::expirationDateInput.isInitialized) expirationDateInput.isEnabled = false
        if(this::deleteBtn.isInitialized) deleteBtn.isEnabled = false
        if(this::cameraBtn.isInitialized) cameraBtn.isEnabled = false
        if(this::editBtn.isInitialized) editBtn.isEnabled = false

        // Stops hardware scans from landing in a disabled card's inputs.
        scanner?.unregister()

        card.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))

        setTransparencyForViewGroup(card, 0.5f)

        isEnabled = false
    }

    /**
     * Reverses disable, snapshots the inputs as the baseline for stateHasChanged, and registers
     * the scanner again when one exists.
     */
    fun enable() {
        if(this::cardHeaderTxt.isInitialized) cardHeaderTxt.isEnabled = true
        if(this::productInput.isInitialized) productInput.isEnabled = true
        if(this::loadCarrierInput.isInitialized) loadCarrierInput.isEnabled = true
        if(this::generateLoadCarrierBtn.isInitialized) generateLoadCarrierBtn.isEnabled = true
        if(this::batchCodeInput.isInitialized) batchCodeInput.isEnabled = true
        if(this::serialNumberInput.isInitialized) serialNumberInput.isEnabled = true
        if(this::expirationDateInput.isInitialized) expirationDateInput.isEnabled = true
        if(this::deleteBtn.isInitialized) deleteBtn.isEnabled = true
        if(this::cameraBtn.isInitialized) cameraBtn.isEnabled = true
        if(this::editBtn.isInitialized) editBtn.isEnabled = true

        this.onEnabledState = getState()

        if(scanner != null) {
            registerScanner()
        }

        isEnabled = true

        card.setCardBackgroundColor(Color.parseColor("#FFFFFFFF"))
        setTransparencyForViewGroup(card, 1f)
    }

    /**
     * Uninitialized inputs read as empty strings, so a state taken before onCreateView has every
     * field empty.
     */
    private fun getState(): OrderLineFragmentState {
        val productCode = if(this::productInput.isInitialized) {
            productInput.text.toString()
        } else ""
        val quantity = if(this::quantityInput.isInitialized) {
            quantityInput.text.toString()
        } else ""
        val loadCarrier = if(this::loadCarrierInput.isInitialized) {
            loadCarrierInput.text.toString()
        } else ""
        val batchCode = if(this::batchCodeInput.isInitialized) {
            batchCodeInput.text.toString()
        } else ""
        val serialNumber = if(this::serialNumberInput.isInitialized) {
            serialNumberInput.text.toString()
        } else ""
        val expirationDate = if(this::expirationDateInput.isInitialized){
            expirationDateInput.text.toString()
        } else ""

        return OrderLineFragmentState(productCode, quantity, loadCarrier, batchCode,
            serialNumber, expirationDate)
    }

    /**
     * Routes each hardware scan by focus: the batch, serial and expiration inputs take it as is;
     * otherwise it fills the product or the load carrier.
     */
    private fun registerScanner() {
        scanner?.register { result ->
            if(batchCodeInput.hasFocus()) {
                batchCodeInput.setText(result)
            } else if(serialNumberInput.hasFocus()) {
                serialNumberInput.setText(result)
            } else if(expirationDateInput.hasFocus()) {
                expirationDateInput.setText(result)
            } else {
                // Without a focused load carrier input, the first scan fills in the product code
                if(!loadCarrierInput.hasFocus() && productInput.text.isNullOrEmpty()) {
                    productInput.setText(result)
                    // ENTER on the product input reaches its editor action listener, which runs
                    // checkScannedProduct.
                    if (result != null) {
                        productInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    }
                    hideKeyboard()
                    return@register
                }
                // Any other scan that differs from the product code is taken as the load carrier
                if (productInput.text.toString() != result.toString()) {
                    // row is updated as well as the input, so the value holds even if no editor
                    // action follows.
                    row.loadCarrier = result
                    loadCarrierInput.setText(result)
                    // ENTER is sent only when the load carrier input has focus, which runs its
                    // editor action and finishes the line; otherwise the text just waits there.
                    if(loadCarrierInput.hasFocus()) {
                        loadCarrierInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    }
                }
            }

            hideKeyboard()
        }
    }

    /**
     * Formats the string resource with the given arguments; callers passing an HTTP error message
     * give "" for its placeholder.
     */
    internal fun showError(resId: Int, vararg formats: String) {
        errorLayout.visibility = View.VISIBLE
        errorTxt.text = getString(resId).format(*formats)
    }

    private fun clearError() {
        errorLayout.visibility = View.GONE
        errorTxt.text = ""
    }

    private fun hideKeyboard() {
        // Does nothing when the fragment is not attached to an activity; with no focused view, a
        // fresh View's window token, which is null, is used.
        val activity = activity ?: return
        val inputManager = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken,0)
    }

    /**
     * Compares the current inputs with the enable() snapshot using OrderLineFragmentState.equals;
     * the host receives the result as hasChanged.
     */
    fun stateHasChanged(): Boolean {
        return getState() != this.onEnabledState
    }

    private fun showLocationDialog() {
        val currentActivity = activity ?: return
        val dialog = LocationDialog(currentActivity, order) { result: String ->
            generateLoadCarrier(result)
        }
        dialog.show()
        // The scanner is registered again after the dialog closes, whether or not a location was
        // chosen.
        dialog.setOnDismissListener {
            if (scanner != null) {
                registerScanner()
            }
        }
    }

    /**
     * All three values are read back in onCreate; leave out the pair for a line with nothing
     * recorded yet.
     */
    companion object {
        @JvmStatic fun newInstance(index: Int, order: Order, initialScannedPair: ScannedPair? = null) =
            InboundLineFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_INDEX, index)
                    putParcelable(ARG_ORDER, order)
                    putParcelable(ARG_INITIAL_SCANNED_PAIR, initialScannedPair)
                }
            }
    }

    /**
     * Implemented by the host activity and enforced in onAttach; the scan listener classes also
     * cast it to AppCompatActivity.
     */
    interface HandlesInboundLineEvents {
        /**
         * hasChanged comes from stateHasChanged; onPosted is optional and this fragment never
         * passes it.
         */
        fun onPreviousClick(index: Int, hasChanged: Boolean)
        fun onNextClick(index: Int, hasChanged: Boolean, onPosted: ((error: VolleyError?) -> Unit)? = null)
        fun deleteFragment(index: Int, scannedPair: ScannedPair?)
        /**
         * Asked once in onCreateView to decide whether a replayed line stays enabled.
         */
        fun getIsLast(index: Int): Boolean
        /**
         * This fragment passes its own recorded pair as scannedPair when asking for the quantity
         * already scanned, so that pair is not counted.
         */
        fun getAlreadyScannedQuantity(orderLineId: UUID, scannedPair: ScannedPair? = null): Double
        /**
         * Receives the new pair and the pair it replaces, which is null on the line's first
         * report.
         */
        fun onLineQuantityScanComplete(index: Int, scannedPair: ScannedPair, scannedPairToReplace: ScannedPair?)
        fun captureLineImage(index: Int)
    }
}
