/*
 * Shows a dialog where the user types or scans a warehouse location code, resolves that code to a
 * location id through the API, and passes the id to generateLoadCarrier on save. Entering a code
 * or scanning one calls fetchLocationPKFromLocationInput, which looks the code up and stores the
 * first match's id in locationPK. It then calls fetchLocationInfo, which fills the input and the
 * info text from that location's record. locationPK starts from the order's location, so saving
 * works before any lookup when the order already has one.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.inbound.R
import com.belratro.inbound.models.Order
import com.belratro.inbound.utils.StringUtils

class LocationDialog(private var activity: Activity, order: Order, generateLoadCarrier: (locationPK: String) -> Unit) : Dialog(activity) {
    private lateinit var sharedPref: SharedPreferences
    private lateinit var titleText: TextView
    private lateinit var locationInput: CustomTextInput
    private lateinit var locationInfoTextView: TextView
    private lateinit var saveButton: Button
    private lateinit var rootUrl: String
    private lateinit var scanner: Scanner
    /**
     * Null means no location is known yet. The save button refuses to proceed while it is null.
     */
    private var locationPK: String? = null

    init {
        val context: Context = activity.baseContext

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.location_dialog)

        sharedPref = activity.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        locationPK = order.location

        // Read before any request, because both fetch methods build their URLs from it.
        rootUrl = sharedPref.getString(context.getString(R.string.saved_root_url_key), null).toString()

        titleText = findViewById<TextView>(R.id.title_txt)
        locationInput = findViewById<CustomTextInput>(R.id.location_input)
        locationInfoTextView = findViewById<TextView>(R.id.location_info)
        saveButton = findViewById<Button>(R.id.save_btn)

        titleText.setText(R.string.loadcarrier_location)

        // Only the key-down half of Enter starts a lookup, so one press sends one request. Other
        // keys return false and reach the input as usual.
        locationInput.setOnKeyListener(View.OnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                fetchLocationPKFromLocationInput()
                return@OnKeyListener true
            }
            return@OnKeyListener false
        })

        saveButton.setOnClickListener {
            if (locationPK == null) {
                Toast.makeText(activity, context.getString(R.string.error_empty_location), Toast.LENGTH_SHORT).show()

                return@setOnClickListener
            }

            // The dialog is hidden rather than dismissed before the callback receives the id.
            hide()
            generateLoadCarrier(locationPK!!)
        }

        // An order with a preset location shows that location's details at once, without waiting
        // for user input.
        if (!order.location.isNullOrEmpty()) {
            fetchLocationInfo(order.location)
        }

        // If creating or registering the scanner throws, the dialog still works through typed
        // input alone.
        try {
            scanner = Scanner(context)
            registerScanner()
        } catch (error: Exception) {
        }
    }

    private fun registerScanner() {
        scanner.register { result ->
            locationInput.setText(result)

            // The scanned text is shown even when the result is null, but only a non-null result
            // starts a lookup.
            if (result != null) {
                fetchLocationPKFromLocationInput()
            }
        }
    }

    private fun fetchLocationInfo(pk: String) {
        // Looks up one location by its id and copies its code, description and warehouse code into
        // the views.
        val url = "$rootUrl/api/v1/warehousing/warehouselocation/$pk/"

        Http.makeApiGETRequest(
                activity,
                url,
                success = { response ->
                    val locationName = response.optString("code")
                    val locationDescription = response.optString("description")
                    val locationWarehouseCode = response.optJSONObject("warehouse")?.optString("code")

                    locationInput.setText(locationName)
                    locationInfoTextView.text = StringUtils.formatHTML(context.getString(
                            R.string.location_info,
                            locationName,
                            locationDescription,
                            locationWarehouseCode
                    ).trimMargin())
                },
                error = { _ ->
                    Toast.makeText(activity, context.getString(R.string.error_unknown_location), Toast.LENGTH_SHORT).show()
                }
        )
    }

    /**
     * An empty input shows a toast and sends no request, leaving locationPK unchanged.
     */
    private fun fetchLocationPKFromLocationInput() {
        if (locationInput.text.isNullOrEmpty()) {
            Toast.makeText(activity, context.getString(R.string.error_empty_location), Toast.LENGTH_SHORT).show()

            return
        }

        Http.makeApiGETRequest(
                activity,
                rootUrl + "/api/v1/warehousing/warehouselocation/?code=" + Uri.encode(locationInput.text.toString()),
                success = { response ->
                    val results = response.optJSONArray("results")
                    val result = results?.optJSONObject(0)

                    val pk = result?.optString("id")
                    this.locationPK = pk

                    if (pk != null) {
                        fetchLocationInfo(pk)
                    }
                },
                error = { error ->
                    Toast.makeText(activity, error.localizedMessage, Toast.LENGTH_SHORT).show()
                }
        )
    }
}
