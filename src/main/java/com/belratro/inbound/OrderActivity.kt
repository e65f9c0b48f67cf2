/*
 * Drives inbound picking for one Order: rows of scanned products are shown as InboundLineFragment
 * instances, and each scan result is kept as a ScannedPair in completedItems. On start it loads
 * the order's existing stock mutations from the server, puts every one in completedItems and shows
 * at most MAX_ROWS of them as rows. New rows come from the add button, either as empty rows or as
 * lines picked in SelectDetailActivity, and the fragments report back through the
 * HandlesInboundLineEvents callbacks implemented here. Moving off a changed row with the up/down
 * buttons posts that row's scanned pairs one by one after a VASManager AFTER dialog. Finishing
 * first posts pending edits of the enabled row and then posts the whole order. fragmentList
 * positions, each fragment's index and currentEnabledIndex must stay in step, which
 * reindexFragments and toFragmentByIndex restore after each change.
 */
package com.belratro.inbound

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.belratro.core.VAS.VASManager
import com.belratro.core.VAS.VASTrigger
import com.belratro.inbound.fragments.InboundLineFragment
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.Order
import com.belratro.inbound.models.ScannedPair
import com.belratro.inbound.utils.StringUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.UUID

import org.json.JSONObject

import unnamed.ConfirmDialog
import unnamed.OrderLineLeftInfoAdapter

class OrderActivity : CameraAppCompatActivity(), InboundLineFragment.HandlesInboundLineEvents {

    /**
     * Rows in display order, at most MAX_ROWS long; when a new row would go over the cap, the
     * first row is removed from both this list and the fragment manager. Callbacks look rows up by
     * their position here, so reindexFragments must run after every insert or removal.
     */
    private val fragmentList = ArrayList<InboundLineFragment>()

    /**
     * Every scanned pair of the order, including loaded ones that got no row; quantity totals, the
     * finish dialog reference and line posts all read this list, and pairs are matched to rows by
     * comparing their InboundLine with the row's using ==.
     */
    val completedItems = mutableListOf<ScannedPair>()
    /**
     * Position in fragmentList of the one enabled row; only updateIndex writes it, and it points
     * past the end while the list is empty.
     */
    private var currentEnabledIndex = 0

    /**
     * Registered in onCreate; addLine launches it, and the callback there turns the returned line
     * into a new row.
     */
    private lateinit var productSelectionActivityLauncher: ActivityResultLauncher<Intent>
    // camera
    private var nextPhotoUrl: String? = null
    // page elements
    private lateinit var order: Order
    private lateinit var sharedPref: SharedPreferences
    private lateinit var bigProgress: ConstraintLayout
    private lateinit var errorTxt: TextView
    private lateinit var progressBar: View
    private lateinit var progressBarBackground: View
    private lateinit var indexTxt: TextView
    private lateinit var downBtn: Button
    private lateinit var upBtn: Button
    private lateinit var finishOrderBtn: Button
    private lateinit var openOrderLinesBtn: MaterialButton
    private lateinit var orderInfoCard: InfoCard
    private lateinit var collapseOrderInfoBtn: MaterialButton
    private lateinit var backBtn: Button
    private lateinit var cameraBtn: Button
    private lateinit var finishWrapper: ConstraintLayout
    private lateinit var addLineFab: FloatingActionButton
    /**
     * Caps the shown rows only; completedItems is not limited by it.
     */
    private val MAX_ROWS = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        // The rows are loaded again from the server below, so saved fragments are not restored.
        super.onCreate(null)
        setContentView(R.layout.activity_order)
        // Null on a fresh start; restored so that a photo taken while the activity was recreated
        // still uploads to the url chosen before capture.
        this.nextPhotoUrl = savedInstanceState?.getString("nextPhotoUrl")

        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val args = intent.extras
        // The launching intent must carry an Order under order_key; if the extras or the value are
        // missing, the cast throws and the screen does not open.
        this.order = args?.get(getString(R.string.order_key)) as Order
        // Order.fromJson already gives the local short date.
        val formattedOrderDate = this.order.orderDate
        // page elements setup
        this.bigProgress = this.findViewById(R.id.bigProgressBar)

        this.errorTxt = this.findViewById(R.id.error_txt)
        this.finishOrderBtn = this.findViewById(R.id.finish_order_btn)
        // Runs confirm, then the AFTER dialog, then the order post. The dialog refers to the order
        // line of the last pair in completedItems, which is the last loaded or newly added pair
        // and not necessarily the enabled row, or to nothing when no pair exists.
        this.finishOrderBtn.setOnClickListener {
            this.showConfirmOrderCompleteMsg {
                if (completedItems.isNotEmpty()) {
                    VASManager.showDialogForActivitiesWithTrigger(
                        this,
                        VASTrigger.AFTER,
                        referenceId = completedItems.last().inboundLine.orderLineId
                    ) {
                        postCompletedInbound()
                    }
                } else {
                    VASManager.showDialogForActivitiesWithTrigger(
                        this,
                        VASTrigger.AFTER,
                        referenceId = null
                    ) {
                        postCompletedInbound()
                    }
                }
            }
        }
        this.progressBar = this.findViewById(R.id.progress_bar)
        this.progressBarBackground = this.findViewById(R.id.progress_bar_background)
        this.indexTxt = this.findViewById(R.id.index_txt)
        this.downBtn = this.findViewById(R.id.down_btn)
        this.upBtn = this.findViewById(R.id.up_btn)
        // getOrNull turns an empty row list into hasChanged false, and onNextClick then returns
        // early.
        this.downBtn.setOnClickListener {
            onNextClick(
                this.currentEnabledIndex,
                this.fragmentList.getOrNull(this.currentEnabledIndex)?.stateHasChanged() == true
            )
        }
        this.upBtn.setOnClickListener {
            onPreviousClick(
                this.currentEnabledIndex,
                this.fragmentList.getOrNull(this.currentEnabledIndex)?.stateHasChanged() == true
            )
        }
        this.findViewById<TextView>(R.id.header_title).setText(R.string.inbound_picking)
        this.backBtn = this.findViewById(R.id.back_btn)
        this.backBtn.setOnClickListener {
            this.showConfirmCloseMsg { this.closeOrder(RESULT_CANCELED) }
        }
        this.orderInfoCard = this.findViewById(R.id.order_info_card)
        this.orderInfoCard.setValues(
            mapOf(
                "Order nummer" to this.order.orderNumber,
                "Order datum" to StringUtils.nullToDash(formattedOrderDate),
                "Debiteur" to this.order.clientCode,
                "Referentie" to StringUtils.nullToDash(this.order.reference)
            )
        )
        this.openOrderLinesBtn = this.findViewById(R.id.order_lines_btn)
        this.openOrderLinesBtn.setOnClickListener {
            showOpenOrderLinesAlert()
        }
        this.collapseOrderInfoBtn = this.findViewById(R.id.header_info_btn)
        this.collapseOrderInfoBtn.visibility = View.VISIBLE
        this.collapseOrderInfoBtn.setOnClickListener {
            if (this.orderInfoCard.visibility == View.GONE) {
                this.orderInfoCard.visibility = View.VISIBLE
            } else {
                this.orderInfoCard.visibility = View.GONE
            }
        }
        this.cameraBtn = this.findViewById(R.id.camera_btn)
        this.cameraBtn.visibility = View.VISIBLE
        this.cameraBtn.setOnClickListener {
            val savedRootUrl = this.sharedPref.getString(getString(R.string.saved_root_url_key), null)
            // Points the next upload at the order itself; captureLineImage points it at a single
            // order line instead, and onSuccessfulImageCapture uses whichever was set last.
            this.nextPhotoUrl = Uri.parse("$savedRootUrl/api/v1/orders/order/${this.order.id}/add_file/").toString()
            this.capturePhoto()
        }
        this.finishWrapper = this.findViewById(R.id.finish_wrapper)
        this.addLineFab = this.findViewById(R.id.add_line_fab)
        // The BEFORE dialog is shown only while there are no rows, that is, before the first line
        // of this session is added.
        this.addLineFab.setOnClickListener {
            if (fragmentList.isEmpty()) {
                VASManager.showDialogForActivitiesWithTrigger(
                    this,
                    VASTrigger.BEFORE,
                    referenceId = null
                ) {
                    addLineOrShowFinish()
                }
            } else {
                addLineOrShowFinish()
            }
        }

        val startForResult = ActivityResultContracts.StartActivityForResult()
        this.productSelectionActivityLauncher = this.registerForActivityResult(startForResult) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK || result.resultCode == RESULT_MANCO) {
                val resultData = result.data!!
                val data = resultData.extras!!
                val selectedLine = data.getParcelable<InboundLine>(this.getString(R.string.inboundline_result))
                if (selectedLine != null) {
                    val newIndex = this.fragmentList.size
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    val frag = InboundLineFragment.newInstance(newIndex, order)
                    fragmentTransaction.add(R.id.order_line_list, frag, "line-$newIndex")
                    fragmentTransaction.disallowAddToBackStack()
                    // With 10 rows, newIndex is 10, so the first row is removed before the new one
                    // is appended and the list stays at 10; the new fragment's tag still says
                    // line-10, while reindexFragments sets its index to 9.
                    if (newIndex >= MAX_ROWS) {
                        fragmentTransaction.remove(this.fragmentList[0])
                        this.fragmentList.removeAt(0)
                    }
                    fragmentTransaction.commit()
                    this.fragmentList.add(frag)
                    frag.row = selectedLine
                    // Runs the commit now so the fragment is attached before reindexing,
                    // checkScannedProduct and enabling it.
                    this.supportFragmentManager.executePendingTransactions()
                    this.reindexFragments()
                    frag.checkScannedProduct()
                    this.toFragmentByIndex(this.fragmentList.size - 1)
                }
            }
        }
        // With no rows yet this shows (1/0); 0 divided by 0f is NaN, whose toInt is 0, so the bar
        // gets width 1.
        this.updateIndex(0)
        this.loadInitialData()
    }

    /**
     * GETs the order's stock mutations and rebuilds completedItems and the rows from them. The
     * first callback handles the data, the second shows a toast on failure, and the third reveals
     * the add button and hides the big progress view.
     */
    private fun loadInitialData() {
        val savedRootUrl = this.sharedPref.getString(this.getString(R.string.saved_root_url_key), null).toString()
        Http.makeApiGETRequest(this, "$savedRootUrl/api/v1/orders/inboundorderpicklist/${this.order.id}/stock_mutations/", { data ->
            val jsonStockMutations = data.optJSONArray("stock_mutations") ?: return@makeApiGETRequest

            val displayItems = mutableListOf<ScannedPair>()
            for (i in 0 until jsonStockMutations.length()) {

                // Each element must be a JSON object and cause_uuid must be a valid UUID string,
                // or the cast or UUID.fromString throws.
                val item = jsonStockMutations.opt(i) as JSONObject
                val orderLineId = UUID.fromString(item.optString("cause_uuid"))
                // The matching order line supplies only the expected quantity; with no match the
                // quantity is null.
                val orderLine = this.order.lines.filter { it.id == orderLineId }.getOrNull(0)
                val line = InboundLine(
                    item.optString("product__code"),
                    item.optString("product_name"),
                    item.optString("product__gtin"),
                    item.optString("load_carrier__code"),
                    orderLine?.quantity,
                    StringUtils.nullToEmpty(item.optString("measurement_unit_symbol")),
                    StringUtils.nullToEmpty(item.optString("batch_code")),
                    StringUtils.nullToEmpty(item.optString("serial_number")),
                    StringUtils.nullToEmpty(item.optString("expiration_date")),
                    orderLineId)

                // The mutation id becomes the pair's stockMutation, so later posts of this pair
                // send it back.
                val completedItem = ScannedPair(line, item.optDouble("quantity"), item.optString("id"))
                this.completedItems.add(completedItem)
                // Only the first MAX_ROWS mutations get rows, but all of them count toward scanned
                // quantities.
                if (i < MAX_ROWS) {
                    displayItems.add(completedItem)
                }
            }
            // With 12 mutations, items 0 to 9 are shown in the order 9 down to 0, so item 0 of the
            // response becomes the bottom row.
            displayItems.reverse()

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            displayItems.forEachIndexed { index, completedItem ->
                val frag = InboundLineFragment.newInstance(index, order, completedItem)
                fragmentTransaction.add(R.id.order_line_list, frag, "line-${index}")
                this.fragmentList.add(frag)
                frag.row = completedItem.inboundLine
            }
            fragmentTransaction.disallowAddToBackStack()
            fragmentTransaction.commit()
            supportFragmentManager.executePendingTransactions()

            this.reindexFragments()
            // As after a line is added, the last row is the enabled one.
            if (this.fragmentList.isNotEmpty()) this.toFragmentByIndex(this.fragmentList.size - 1)
        }, {
            Toast.makeText(this, getString(R.string.error_cannot_find_stockmutations), Toast.LENGTH_SHORT).show()
        }, {
            this.addLineFab.visibility = View.VISIBLE
            this.bigProgress.visibility = View.GONE
        })
    }

    /**
     * Starts a new row in one of two modes chosen by a saved preference. It either opens
     * SelectDetailActivity to pick from a list, with the result arriving later through
     * productSelectionActivityLauncher, or appends an empty row at once for scanning.
     */
    private fun addLine() {
        val useListOfProducts = sharedPref.getBoolean(
            getString(R.string.dont_scan_product_inbound_key),
            false
        )
        if (useListOfProducts) {
            val intent = Intent(this, SelectDetailActivity::class.java)
            intent.putExtra(
                this.getString(R.string.order_lines_key),
                order.lines as Array<out Parcelable>
            )
            intent.putExtra(
                this.getString(R.string.last_used_line_id_key),
                this.fragmentList.lastOrNull()?.row?.orderLineId.toString()
            )
            // Sends, for each order line, the total already scanned across all of completedItems,
            // so the picker can show what is left.
            intent.putExtra(
                this.getString(R.string.scanned_quantities_key),
                order.lines.map {
                    ScannedQuantity(
                        it.id,
                        this.getAlreadyScannedQuantity(it.id, null),
                    )
                }.toTypedArray() as Array<out Parcelable>
            )
            this.productSelectionActivityLauncher.launch(intent)
        } else {
            val newIndex = this.fragmentList.size
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val frag = InboundLineFragment.newInstance(newIndex, order)
            fragmentTransaction.add(R.id.order_line_list, frag, "line-$newIndex")
            fragmentTransaction.disallowAddToBackStack()
            this.fragmentList.add(frag)
            // Unlike the picker callback, the new row is appended first: 10 rows become 11, then
            // the first is removed, leaving 10.
            if (newIndex >= MAX_ROWS) {
                fragmentTransaction.remove(this.fragmentList[0])
                this.fragmentList.removeAt(0)
            }
            fragmentTransaction.commit()
            this.supportFragmentManager.executePendingTransactions()
            this.reindexFragments()
            // An index of -1 remarks every row.
            this.remarkLaterFragments(-1)
        }
    }

    /**
     * Adds a row only when the last row has both a load carrier and a product code; the new row is
     * then enabled, and the previous last row is posted if it changed.
     */
    private fun addLineOrShowFinish() {
        if (requiredFieldsFilled()) {
            this.addLine()
            if (this.fragmentList.isNotEmpty()) {
                // In scanning mode, with 3 rows before, the list now holds 4, so onNextClick(2)
                // posts row 2 if the enabled row changed and enables row 3. With a first row it is
                // onNextClick(-1), which posts nothing and enables row 0. In picker mode no row
                // has been added yet, so this runs on the old list.
                this.onNextClick(this.fragmentList.size - 2, if (this.fragmentList.isEmpty()) false else this.fragmentList[this.currentEnabledIndex].stateHasChanged())
            }
            this.finishWrapper.visibility = View.VISIBLE
        }
    }

    /**
     * Makes each fragment's index equal to its list position, tells it the row count, then lets it
     * redraw its marks for that count.
     */
    private fun reindexFragments() {
        this.fragmentList.forEachIndexed { index, frag ->
            frag.index = index
            frag.numberOfFragments = this.fragmentList.size
            frag.reMark(this.fragmentList.size)
        }
    }

    fun postCompletedInbound() {
        this.finishOrderBtn.isEnabled = false

        // Posts pending edits of the enabled row first. The order is posted once they all are, so
        // the screen does not close before them; a failed line post is shown and the order waits.
        val enabledFragment = this.fragmentList.getOrNull(this.currentEnabledIndex)
        // Counts the pairs equal to the enabled row; the callback below runs this method again
        // once that many posts have succeeded.
        var pendingPosts = this.completedItems.count { it.inboundLine == enabledFragment?.row }
        if (enabledFragment != null && enabledFragment.stateHasChanged() && pendingPosts > 0) {
            this.onNextClick(this.currentEnabledIndex, true) { error ->
                if (error != null) {
                    this.showError(Http.getErrorMsg(error), "")
                    this.finishOrderBtn.isEnabled = true
                } else if (--pendingPosts == 0) {
                    this.postCompletedInbound()
                }
            }
            return
        }
        // With nothing pending, the enabled row is still moved on, and its pairs are posted if it
        // changed, but the order post below does not wait for those posts.
        if (this.currentEnabledIndex < this.fragmentList.size) {
            this.onNextClick(this.currentEnabledIndex, this.fragmentList[this.currentEnabledIndex].stateHasChanged())
        }
        val data = JSONObject()
        data.put("id", this.order.id)
        this.clearError()
        val savedRootUrl = this.sharedPref.getString(getString(R.string.saved_root_url_key), null)
        Http.makeApiPOSTRequest(this, "$savedRootUrl/api/v1/orders/inboundorderpicklist/${this.order.id}/inbound/", data, { response: JSONObject ->
            if (response.has("status") && response.get("status") == "ok") {
                Toast.makeText(this, getString(R.string.order_processed), Toast.LENGTH_SHORT).show()
                this.closeOrder()
            } else {
                if (response.has("error")) {
                    val error = response.getString("error")
                    this.showError(error)
                } else {
                    this.showError(Http.getErrorMsg(null), "")
                }
            }
        }, { error: VolleyError ->
            this.showError(Http.getErrorMsg(error), "")
        }, {
            // The third callback re-enables the finish button.
            this.finishOrderBtn.isEnabled = true
        })
    }

    /**
     * Posts one scanned pair, to its order line when it has an orderLineId, otherwise to the
     * order's stock_mutation endpoint. On success the returned stockmutation is stored on the pair
     * and onSuccessExtra runs; on failure only onFailureExtra hears of it.
     */
    private fun postCompletedInboundLine(scannedPair: ScannedPair, onSuccessExtra: (() -> Unit)? = null, onFailureExtra: ((error: VolleyError) -> Unit)? = null) {
        val data = JSONObject()
        data.put("loadcarrier_code", scannedPair.inboundLine.loadCarrier)
        data.put("scanned_quantity", scannedPair.scannedQuantity)
        data.put("product_code", scannedPair.inboundLine.productCode)
        data.put("batch_code", scannedPair.inboundLine.batchCode)
        data.put("serial_number", scannedPair.inboundLine.serialNumber)
        data.put("expiration_date", scannedPair.inboundLine.expirationDate)
        // The stock mutation id is sent only once it is known, that is, after a load from the
        // server or a previous successful post.
        if (scannedPair.stockMutation != null) {
            data.put("stockmutation", scannedPair.stockMutation!!)
        }
        val savedRootUrl = this.sharedPref.getString(getString(R.string.saved_root_url_key), null)
        // The trailing Unit makes each lambda return Unit rather than the value of its last if.
        val onSuccess = { response: JSONObject ->
            scannedPair.stockMutation = response.optString("stockmutation")
            Toast.makeText(this, getString(R.string.line_processed), Toast.LENGTH_SHORT).show()
            if (onSuccessExtra != null) {
                onSuccessExtra()
            }
            Unit
        }
        val onError = { error: VolleyError ->
            if (onFailureExtra != null) {
                onFailureExtra(error)
            }
            Unit
        }

        if (scannedPair.inboundLine.orderLineId != null) {
            Http.makeApiPOSTRequest(
                this,
                "$savedRootUrl/api/v1/orders/inboundorderpickline/${scannedPair.inboundLine.orderLineId}/inbound/",
                data,
                onSuccess,
                onError
            )
        } else {
            Http.makeApiPOSTRequest(
                this,
                "$savedRootUrl/api/v1/orders/inboundorderpicklist/${this.order.id}/stock_mutation/",
                data,
                onSuccess,
                onError
            )
        }

    }

    /**
     * Home asks for confirmation like the back button, then closes with RESULT_CANCELED; the super
     * result is returned either way.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.showConfirmCloseMsg { this.closeOrder(RESULT_CANCELED) }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showConfirmCloseMsg(onClose: () -> Unit) {
        val msg = this.getString(R.string.confirm_close_msg)
        val confirmed = this.getString(R.string.yes_close)
        ConfirmDialog(this, msg, "", confirmed, onClose).show()
    }

    private fun showConfirmOrderCompleteMsg(onClose: () -> Unit) {
        val msg = this.getString(R.string.confirm_finish_msg)
        val confirmed = this.getString(R.string.yes_complete)
        ConfirmDialog(this, msg, "", confirmed, onClose).show()
    }


    /**
     * Back takes effect only after the user confirms; otherwise the press is swallowed.
     */
    public override fun onBackPressed() {
        showConfirmCloseMsg {
            this.setResult(RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    /**
     * Returns an intent with no extras, so callers only see the result code.
     */
    fun closeOrder(result: Int = RESULT_OK) {
        val returnIntent = Intent()
        this.setResult(result, returnIntent)
        this.finish()
    }

    /**
     * Only the last row is checked, and it must already have its row data or the !! throws; an
     * empty list passes.
     */
    private fun requiredFieldsFilled(): Boolean {
        if (this.fragmentList.size == 0) {
            return true
        }
        val lastRow = this.fragmentList[this.fragmentList.size - 1]
        val lastRowData = lastRow.row!!
        if (lastRowData.loadCarrier.isNullOrEmpty() || lastRowData.productCode.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.loadcarrier_or_product_required), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Enables exactly the row at toIndex and disables all others, then scrolls to it and records
     * it; toIndex must be a valid position or the list lookup throws.
     */
    private fun toFragmentByIndex(toIndex: Int) {
        this.fragmentList.forEachIndexed { index, frag ->
            if (index == toIndex) {
                frag.enable()
            } else {
                frag.disable()
            }
        }
        this.scrollToFragment(this.fragmentList[toIndex])
        this.updateIndex(toIndex)
    }

    /**
     * The bar's width is the share of rows before the enabled one. With 5 rows, index 2 and a 500
     * px background, 2/5 of 500 is 200, plus 1 gives 201, and even the last row only reaches 401.
     * The extra 1 keeps the bar visible at index 0.
     */
    private fun updateIndex(index: Int) {
        this.currentEnabledIndex = index
        this.indexTxt.text = "(%d/%d)".format(this.currentEnabledIndex + 1, this.fragmentList.size)
        val fullWidth = this.progressBarBackground.measuredWidth
        val extraWidth = ((this.currentEnabledIndex / this.fragmentList.size.toFloat()) * fullWidth).toInt()
        val progressLayoutParams = this.progressBar.layoutParams
        progressLayoutParams.width = extraWidth + 1
        this.progressBar.layoutParams = progressLayoutParams
    }

    /**
     * Moves the selection one row down, clamped to the list: on the last of 5 rows, index 4 gives
     * 5, which is clamped back to 4, so the selection stays. Before moving, a changed row's pairs
     * are posted.
     */
    override fun onNextClick(index: Int, hasChanged: Boolean, onPosted: ((error: VolleyError?) -> Unit)?) {
        var nextIndex = index + 1
        if (this.fragmentList.size == 0) return
        if (nextIndex < 0) {
            nextIndex = 0
        } else if (nextIndex >= this.fragmentList.size) {
            nextIndex = this.fragmentList.size - 1
        }
        // The index check keeps the row lookup in range, for example for the -1 passed by
        // addLineOrShowFinish.
        if (hasChanged && index < this.fragmentList.size && index >= 0) {
            // Every completed item whose InboundLine equals the row's (by ==) is posted, each
            // after its own AFTER dialog. onPosted hears how each post ended.
            this.completedItems.filter { item -> item.inboundLine == this.fragmentList[index].row }.forEach {
                VASManager.showDialogForActivitiesWithTrigger(
                    this,
                    VASTrigger.AFTER,
                    referenceId = it.inboundLine.orderLineId,
                ) {
                    // onPosted is called once per pair, with null on success or the error on
                    // failure; postCompletedInbound counts on this.
                    this.postCompletedInboundLine(it, { onPosted?.invoke(null) }, onPosted)
                }
            }
        }
        this.toFragmentByIndex(nextIndex)
    }

    /**
     * Mirrors onNextClick one row up: from index 0 it stays on 0. Changed rows are posted the same
     * way, but no caller hears how the posts end.
     */
    override fun onPreviousClick(index: Int, hasChanged: Boolean) {
        var previousIndex = index - 1
        if (this.fragmentList.size == 0) return
        if (previousIndex < 0) {
            previousIndex = 0
        } else if (previousIndex >= this.fragmentList.size) {
            previousIndex = this.fragmentList.size - 1
        }
        if (hasChanged && index < this.fragmentList.size && index >= 0) {
            this.completedItems.filter { item -> item.inboundLine == this.fragmentList[index].row }.forEach {
                VASManager.showDialogForActivitiesWithTrigger(
                    this,
                    VASTrigger.AFTER,
                    referenceId = it.inboundLine.orderLineId,
                ) {
                    this.postCompletedInboundLine(it)
                }
            }
        }
        this.toFragmentByIndex(previousIndex)
    }

    /**
     * Records a scan for a row. A re-scan replaces the old pair at its place in completedItems,
     * which keeps its position for getAlreadyScannedQuantity; the old pair must be in the list, or
     * indexOf gives -1 and the set throws.
     */
    override fun onLineQuantityScanComplete(index: Int, scannedPair: ScannedPair, scannedPairToReplace: ScannedPair?) {
        if (scannedPairToReplace != null) {
            this.completedItems[this.completedItems.indexOf(scannedPairToReplace)] = scannedPair
        } else {
            this.completedItems.add(scannedPair)
        }
        if (this.completedItems.size == this.fragmentList.size) {
            this.clearError()
        }
        this.remarkLaterFragments(index)
    }

    /**
     * Without a pair, totals every scanned quantity for the order line. With a pair, totals only
     * pairs of the same line that come before it in completedItems: for [A 3, B 2, A 4] and the
     * last A, it gives 3. A pair not in the list gives index -1, so nothing is counted and the
     * result is 0.
     */
    override fun getAlreadyScannedQuantity(orderLineId: UUID, scannedPair: ScannedPair?): Double {
        return if (scannedPair == null) {
            this.completedItems.filter { it.inboundLine.orderLineId == orderLineId }.sumOf { it.scannedQuantity }
        } else {
            val scannedPairIndex = this.completedItems.indexOf(scannedPair)

            this.completedItems.filterIndexed { index, pair ->
                (pair.inboundLine.orderLineId == scannedPair.inboundLine.orderLineId && index < scannedPairIndex)
            }.sumOf { it.scannedQuantity }
        }
    }

    override fun getIsLast(index: Int): Boolean {
        return this.fragmentList.size - 1 == index
    }

    /**
     * Moves the selection off the row before deleting it, without posting: back one row when the
     * row is last, otherwise forward one.
     */
    override fun deleteFragment(index: Int, scannedPair: ScannedPair?) {
        if (getIsLast(index)) {
            onPreviousClick(index, false)
        } else {
            onNextClick(index, false)
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.remove(this.fragmentList[index])
        fragmentTransaction.disallowAddToBackStack()
        fragmentTransaction.commit()
        this.supportFragmentManager.executePendingTransactions()
        // Removing the pair stops getAlreadyScannedQuantity from counting a deleted row.
        this.completedItems.remove(scannedPair)
        // Runs while the removed fragment is still in the list, so these rows see the old count;
        // reindexFragments right after remarks every row with the new count.
        this.remarkLaterFragments(index)
        this.fragmentList.removeAt(index)
        this.reindexFragments()
        // The row enabled above moves up one place when a row before it is removed.
        val enabledIndex = if (this.currentEnabledIndex > index) this.currentEnabledIndex - 1 else this.currentEnabledIndex
        // With 5 rows, row 2 enabled and row 2 deleted, onNextClick above enabled row 3, which
        // becomes 2 after the removal, so the row that followed the deleted one is enabled. An
        // emptied list only resets the counter.
        if (this.fragmentList.isEmpty()) this.updateIndex(0) else this.toFragmentByIndex(enabledIndex)
    }

    /**
     * Redraws the marks of rows after index with the current row count; rows at or before it are
     * left alone.
     */
    private fun remarkLaterFragments(index: Int) {
        this.fragmentList.filterIndexed { currentIndex, _ ->
            currentIndex > index
        }.forEach {
            it.reMark(this.fragmentList.size)
        }
    }

    private fun scrollToFragment(frag: InboundLineFragment) {
        // A fragment with no view yet falls back to the last row's view; with neither, no scroll
        // happens.
        val view = frag.view ?: this.fragmentList.last().view ?: return
        val scrollView = this.findViewById<ScrollView>(R.id.order_line_scroll)
        // post defers the scroll to a later turn of the UI thread's queue instead of running it
        // inside the current call.
        scrollView.post {
            scrollView.smoothScrollTo(0, view.top)
        }
    }

    /**
     * Formats the resource text with objectType as its only argument and shows it above the rows.
     */
    private fun showError(resId: Int, objectType: String = "Server") {
        this.errorTxt.visibility = View.VISIBLE
        val baseMsg = this.getString(resId)
        this.errorTxt.text = String.format(baseMsg, objectType)
    }

    /**
     * The given text is itself used as the format string, with objectType as its argument.
     */
    private fun showError(error: String, objectType: String = "Server") {
        this.errorTxt.visibility = View.VISIBLE
        this.errorTxt.text = String.format(error, objectType)
    }

    private fun clearError() {
        this.errorTxt.visibility = View.GONE
        this.errorTxt.text = ""
    }

    /**
     * Lists the order lines in a dialog, with the adapter asking getAlreadyScannedQuantity for
     * each line's total; tapping a line does nothing.
     */
    private fun showOpenOrderLinesAlert() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        val title = TextView(this)
        title.text = "Order Lines"
        title.textSize = 24f
        title.setPadding(16, 16, 16, 16)
        title.gravity = android.view.Gravity.CENTER
        title.typeface = ResourcesCompat.getFont(this, R.font.neulis)
        title.setTextColor(ContextCompat.getColor(this, R.color.dark))

        alertDialogBuilder.setCustomTitle(title)

        alertDialogBuilder.setNegativeButton("Close") { alertDialog: DialogInterface, _: Int ->
            alertDialog.dismiss()
        }

        val orderLineLeftInfoAdapter = OrderLineLeftInfoAdapter(this, this.order.lines.toList()) { lineId -> getAlreadyScannedQuantity(lineId, null) }
        alertDialogBuilder.setAdapter(orderLineLeftInfoAdapter) { _, _ ->
            // Nothing
        }
        val dialog = alertDialogBuilder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_button_background_white)

        dialog.show()
    }

    // The camera app may outlast this activity, so the photo's upload url is kept too.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("nextPhotoUrl", this.nextPhotoUrl)
    }

    /**
     * Uploads to whichever url was set last, by the camera button or by captureLineImage; nothing
     * is sent while none has been set.
     */
    override fun onSuccessfulImageCapture(encoded: String) {
        if (this.nextPhotoUrl !== null) {
            Http.uploadImage(this, encoded, this.nextPhotoUrl!!, "ORDER_PICTURE")
        }
    }

    /**
     * A row whose product has not been matched to an order line cannot take a line photo;
     * otherwise the next upload goes to that order line.
     */
    override fun captureLineImage(index: Int) {
        if (this.fragmentList[index].row!!.orderLineId == null) {
            Toast.makeText(this, getString(R.string.scan_product_first), Toast.LENGTH_SHORT).show()
            return
        }

        val savedRootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        this.nextPhotoUrl = Uri.parse("$savedRootUrl/api/v1/orders/orderline/${this.fragmentList[index].row!!.orderLineId}/add_file/").toString()
        this.capturePhoto()
    }
}
