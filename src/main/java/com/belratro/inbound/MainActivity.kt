/*
 * Entry screen of the inbound flow. It stores the launch extras in shared preferences, requires
 * the camera permission and a saved token, and then asks the server for open inbound order
 * picklists. The result picks one of three states: a "no orders" message, a list of
 * ChooseInboundFragment items, or a lookup form fed by typing, the hardware scanner or the camera
 * barcode scanner. lookupOrder queries by number and falls back to lookupOrderByReference when
 * that request fails. A single match opens OrderActivity through orderActivityLauncher, whose
 * result decides whether the form is cleared and the order list reloaded.
 */
package com.belratro.inbound

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.inbound.fragments.ChooseInboundFragment
import com.belratro.inbound.models.CompactInbound
import com.belratro.inbound.models.Order

import org.json.JSONArray
import org.json.JSONObject

/**
 * Request code of the camera permission request, and the one matched in onActivityResult to
 * recognise the camera result.
 */
const val MY_CAMERA_REQUEST_CODE = 1

/**
 * Largest total of inbound orders still shown as a selectable list; with more, lookupInboundOrders
 * shows the manual lookup form instead.
 */
const val LIMIT = 5

class MainActivity : AppCompatActivity(), ChooseInboundFragment.FragmentOnClickHandler {
    /**
     * Set to a Scanner in onCreate, or to a DummyScanner if creating one throws, so later calls
     * always have an object; it stays null only when onCreate returned early.
     */
    private var scanner: ScannerInterface? = null
    lateinit var orderNumberField: CustomTextInput
    private lateinit var sharedPref: SharedPreferences
    private lateinit var appNameTxt: TextView
    private lateinit var errorTxt: TextView
    private lateinit var noPicklistsTxt: TextView
    private lateinit var reloadBtn: Button
    private lateinit var lookupBtn: Button
    private lateinit var barcodeBtn: Button
    private lateinit var backBtn: Button
    private lateinit var orderNumberTxt: TextView
    private lateinit var orTxt: TextView
    private lateinit var bigProgress: ConstraintLayout
    private lateinit var listContainer: LinearLayout

    // activity launchers
    private lateinit var orderActivityLauncher: ActivityResultLauncher<Intent>


    override fun onCreate(savedInstanceState: Bundle?) {
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Launch extras overwrite the saved values, so later reads of the token, root url and
        // flags all come from sharedPref, including when the activity is restarted without extras.
        if (intent.extras != null) {
            // save as a preference for use everywhere
            with (sharedPref.edit()) {
                // save strings
                intArrayOf(
                        R.string.saved_account_key,
                        R.string.saved_email_key,
                        R.string.saved_token_key,
                        R.string.saved_root_url_key,
                        R.string.default_printer_key
                ).forEach {
                    // A missing string extra is stored as null, and a missing boolean extra is
                    // stored as false.
                    putString(getString(it), intent.getStringExtra(getString(it)))
                }

                // save booleans
                intArrayOf(
                        R.string.dont_scan_product_inbound_key,
                        R.string.hide_onscreen_keyboard_key
                ).forEach {
                    putBoolean(getString(it), intent.getBooleanExtra(getString(it), false))
                }
                apply()
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // update status bar color and set its status bar content to dark
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        appNameTxt = findViewById(R.id.sub_info_txt)
        // Appends the build's version name to the text set in the layout, for example "Inbound
        // v1.2".
        appNameTxt.text = String.format("%s v%s", appNameTxt.text, BuildConfig.VERSION_NAME)
        errorTxt = findViewById(R.id.error_txt)
        noPicklistsTxt = findViewById(R.id.no_picklists_txt)
        reloadBtn = findViewById(R.id.reload_btn)
        orderNumberField = findViewById(R.id.order_number_input)
        lookupBtn = findViewById(R.id.lookup_btn)
        barcodeBtn = findViewById(R.id.scan_barcode_btn)
        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            finish()
        }
        orderNumberTxt =  findViewById(R.id.order_number_txt)
        orTxt = findViewById(R.id.or_txt)
        bigProgress = findViewById(R.id.bigProgressBar)
        listContainer = findViewById(R.id.list_container)

        // Check for camera permission
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Setup stops here until the permission is answered; onRequestPermissionsResult
            // restarts the activity once it is granted, so the token check and the fetch then run.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)
            return
        }

        val token: String? = sharedPref.getString(getString(R.string.saved_token_key), null)
        // Without a token no API call can be made, so the login deep link is opened and this
        // screen closes.
        if (token.isNullOrEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("belratro://login")))
            finish()
            return
        }

        // Http must be initialised before any of the request helpers below are used.
        Http.init(this)

        setupOrderLookup()

        // register scanner
        try {
            // If Scanner cannot be created on this device, the DummyScanner fallback keeps scanner
            // non-null for register and unregister calls.
            scanner = Scanner(this)
            registerScanner()
        } catch (e: Exception) {
            scanner = DummyScanner()
        }

        // RESULT_OK from OrderActivity clears the form and reloads with autoOpen on; any other
        // result reloads with autoOpen off, so a single remaining order is not reopened straight
        // away.
        orderActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val doLookupOrders = result.resultCode == RESULT_OK
            if (doLookupOrders) {
                clearLookupForm()
            }
            // Refocus the scanner listener
            try {
                // Scanner registration is dropped in handleLookup while OrderActivity is in front,
                // so it is restored here.
                registerScanner()
            } catch(_: Exception) {}
            lookupInboundOrders(doLookupOrders)
        }

        lookupInboundOrders()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            MY_CAMERA_REQUEST_CODE -> {
                // A grant restarts the activity with the same intent so onCreate runs past the
                // permission check; a denial closes the screen.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show()

                    // restart the activity
                    finish()
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /**
     * The branch is chosen by the "total" field, not by the length of "results". Example: total 3
     * lists three fragments; total 1 opens that order's number only when autoOpen is true; total 7
     * is above LIMIT and shows the lookup form. The progress overlay is shown at the start and
     * hidden by the third callback.
     */
    private fun lookupInboundOrders(autoOpen: Boolean = true) {
        bigProgress.visibility = View.VISIBLE

        // request the inbound orders
        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val orderFetchUrl = Uri.parse("$rootUrl/api/v1/orders/inboundorderpicklist/").toString()
        Http.makeApiGETRequest(this, orderFetchUrl, { json: JSONObject ->
            val results: JSONArray? = json.optJSONArray("results")
            val numberOfInbounds: Int = json.optInt("total")

            when {
                numberOfInbounds == 0 -> {
                    showNoOrdersMessage()
                }
                numberOfInbounds == 1 -> {
                    // If the first result is missing, number is null and lookupOrder receives the
                    // text "null".
                    val number: Int? = results?.optJSONObject(0)?.optInt("number")
                    if (autoOpen) lookupOrder(number.toString())
                }
                numberOfInbounds <= LIMIT -> {
                    setupInboundOrderList(Array(results?.length() ?: 0) { i: Int ->
                        CompactInbound.fromJson(results?.optJSONObject(i) as JSONObject)
                    })
                }
                else -> {
                    setupOrderLookup()
                }
            }
        }, { error ->
            val errorMessage = String.format(getString(Http.getErrorMsg(error)), "Inbound Orders")
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }, {
            bigProgress.visibility = View.GONE
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Each focus change starts an animation set that scales the ball image from 1x to 2x and
        // back over 800 ms, then restarts without end.
        val img: ImageView = findViewById(R.id.ball_image_view)
        val scaleXAnimator = ObjectAnimator.ofFloat(img, "scaleX", 1f, 2f, 1f) // Scale up and down
        val scaleYAnimator = ObjectAnimator.ofFloat(img, "scaleY", 1f, 2f, 1f) // Scale up and down

        scaleXAnimator.duration = 800 // Animation duration in milliseconds
        scaleXAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleXAnimator.repeatMode = ObjectAnimator.RESTART

        scaleYAnimator.duration = 800 // Animation duration in milliseconds
        scaleYAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleYAnimator.repeatMode = ObjectAnimator.RESTART

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator)
        animatorSet.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe-call because scanner is still null if onCreate returned before it was created.
        scanner?.unregister()
    }

    private fun registerScanner() {
        // A scanned value fills the order field and starts a lookup straight away; a null value
        // only clears the field.
        scanner!!.register {
            orderNumberField.text = it
            if (it != null)
                lookupOrder(it)
        }
    }

    private fun disableLookupForm() {
        orderNumberField.isEnabled = false
        lookupBtn.isEnabled = false
        barcodeBtn.isEnabled = false
    }

    private fun enableLookupForm() {
        orderNumberField.isEnabled = true
        lookupBtn.isEnabled = true
        barcodeBtn.isEnabled = true
    }

    private fun clearLookupForm() {
        // The saved order number is cleared as well, since setupOrderLookup fills the field back
        // in from it.
        orderNumberField.text = ""

        // clear the saved order number
        val editor = sharedPref.edit()
        editor.putString(getString(R.string.saved_ordernumber_key), "")
        editor.apply()
    }

    private fun showNoOrdersMessage() {
        orderNumberField.visibility = View.GONE
        lookupBtn.visibility = View.GONE
        barcodeBtn.visibility = View.GONE
        noPicklistsTxt.visibility = View.VISIBLE
        reloadBtn.visibility = View.VISIBLE
        noPicklistsTxt.text = getString(R.string.no_orders)

        orTxt.visibility = View.GONE
        orderNumberTxt.visibility = View.GONE

        // Reload restarts the whole activity, so the permission and token checks and the fetch all
        // run again.
        reloadBtn.setOnClickListener {
            finish()
            startActivity(intent)
        }
    }

    private fun setupInboundOrderList(items: Array<CompactInbound>) {
        lookupBtn.visibility = View.GONE
        barcodeBtn.visibility = View.GONE
        orderNumberField.visibility = View.GONE
        listContainer.visibility = View.VISIBLE

        orderNumberTxt.visibility = View.GONE
        orTxt.visibility = View.GONE

        // Old fragments are removed in their own transactions, while all new ones are added in one
        // transaction, so the list holds only the current items.
        val transaction = supportFragmentManager.beginTransaction()

        // Removing existing fragments
        for (fragment in supportFragmentManager.fragments) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }

        // Add new fragments
        for (item in items) {
            val fragment = ChooseInboundFragment()
            // pass the parcelable item to the fragment
            val bundle = Bundle()
            // ChooseInboundFragment reads its order from the "item" argument, and fragmentOnClick
            // receives the clicked order number.
            bundle.putParcelable("item", item)
            fragment.arguments = bundle
            // add the fragment to the activity
            transaction.add(R.id.fragment_container, fragment)
        }

        transaction.commit()
    }

    private fun setupOrderLookup() {
        lookupBtn.visibility = View.VISIBLE
        barcodeBtn.visibility = View.VISIBLE
        orderNumberField.visibility = View.VISIBLE
        orderNumberTxt.visibility = View.VISIBLE
        listContainer.visibility = View.GONE
        orTxt.visibility = View.VISIBLE

        // The field is filled from the last looked-up number, which lookupOrder saves and
        // clearLookupForm empties.
        orderNumberField.text = sharedPref.getString(getString(R.string.saved_ordernumber_key), "")
        // Enter on key-down starts a lookup and consumes the event; other keys are passed on.
        orderNumberField.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
                lookupOrder(orderNumberField.text.toString())
                true
            } else false
        }
        lookupBtn.setOnClickListener {
            lookupOrder(orderNumberField.text.toString())
        }
        barcodeBtn.setOnClickListener {
            // The camera scanner reports through a shared callback, so it is set before the
            // scanner activity starts; the result is written to the field and an Enter key event
            // is dispatched, so the Enter handling can start the lookup.
            CameraBarCodeScannerActivityCallbackManager.setCallback { result ->
                orderNumberField.text = result
                // trigger an Enter keypress
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Fallback used when lookup by number fails: the same value is searched as a reference among
     * orders with status CREATED. No result shows an error and resets the form; several results
     * become a selectable list; exactly one is opened through lookupOrder by its number.
     */
    private fun lookupOrderByReference(orderReference: String) {
        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val orderFetchUrl = Uri.parse(
                "$rootUrl/api/v1/orders/inboundorderpicklist/"
            )
            .buildUpon()
            .appendQueryParameter("reference", orderReference)
            .appendQueryParameter("current_status", "CREATED")
            .build()
            .toString()

        Http.makeApiGETRequest(this, orderFetchUrl, { json: JSONObject ->
            try {
                val results: JSONArray? = json.optJSONArray("results")
                if (results == null || results.length() == 0) {
                    // The "Order <reference>" text fills the placeholder of the error string.
                    showError(R.string.request_error_server, "Order $orderReference")
                    clearLookupForm()
                    enableLookupForm()
                } else if (results.length() > 1) {
                    // setup a selectable list of inbound orders
                    setupInboundOrderList(Array(results.length()) { i ->
                        CompactInbound.fromJson(results.optJSONObject(i))
                    })
                } else {
                    lookupOrder(results.optJSONObject(0).optString("number"))
                }
            } catch (e: IllegalArgumentException) {
                showError(R.string.request_error_parse, e.localizedMessage)
                enableLookupForm()
            }
        }, { error: VolleyError ->
            showError(Http.getErrorMsg(error), "Order $orderReference")
            clearLookupForm()
            enableLookupForm()
        })
    }

    /**
     * The number is saved and shown first, and the form is disabled until a result re-enables it
     * in handleLookup or in one of the branches of lookupOrderByReference. Any error on this
     * request, not only a missing order, falls through to the reference search with the same
     * value.
     */
    private fun lookupOrder(orderNumber: String) {
        // store on preferences
        with (sharedPref.edit()) {
            putString(getString(R.string.saved_ordernumber_key), orderNumber)
            apply()
        }
        orderNumberField.text = orderNumber

        disableLookupForm()

        // clear an existing error
        clearError()

        val rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val orderFetchUrl = Uri.parse(
                "$rootUrl/api/v1/orders/inboundorderpicklist/lookup/"
            )
            .buildUpon()
            .appendQueryParameter("number", orderNumber)
            .appendQueryParameter("current_status", "CREATED")
            .build()
            .toString()

        Http.makeApiGETRequest(this, orderFetchUrl, { json: JSONObject ->
            try {
                handleLookup(json)
            } catch (e: IllegalArgumentException) {
                showError(R.string.request_error_parse, e.localizedMessage)
                enableLookupForm()
            }
        }, { error ->
            lookupOrderByReference(orderNumber)
        })
    }

    /**
     * Order.fromJson may throw IllegalArgumentException, which the caller turns into a parse
     * error. The scanner is released while OrderActivity is in front and registered again when it
     * returns.
     */
    private fun handleLookup(json: JSONObject) {
        val order = Order.fromJson(json)

        // Unpause the screen
        enableLookupForm()

        val intent = Intent(this, OrderActivity::class.java)
        intent.putExtra(getString(R.string.order_key), order)
        // The Order travels to OrderActivity as an intent extra under order_key; its result comes
        // back in the orderActivityLauncher callback set up in onCreate.
        orderActivityLauncher.launch(intent)

        // Unregistered so hardware scans reach OrderActivity rather than this screen while it is
        // in front.
        scanner?.unregister()
    }

    /**
     * The string resource needs one %s placeholder; objectType fills it, for example "Order 1234"
     * or the default "Server".
     */
    private fun showError(resId: Int, objectType: String = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(resId), objectType)
    }

    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    /**
     * Called by a ChooseInboundFragment with its order number, which then runs through the normal
     * lookup by number.
     */
    override fun fragmentOnClick(orderNumber: Int) {
        lookupOrder(orderNumber.toString())
    }
}
