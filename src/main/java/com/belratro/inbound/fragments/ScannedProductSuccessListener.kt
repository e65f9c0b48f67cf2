/*
 * Handles the GTIN lookup result for unrestricted orders: the first product found is applied to
 * the line through checkScannedProductOnSuccess, and an empty result shows product_doesnt_exist in
 * the fragment's error area.
 */
package com.belratro.inbound.fragments

import com.belratro.inbound.R
import com.belratro.inbound.models.InboundLine
import org.json.JSONObject

@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
class ScannedProductSuccessListener(
        private val fragment: InboundLineFragment,
        private val item: InboundLine
) : Function1<JSONObject, Unit> {
    override fun invoke(response: JSONObject) {
        // The response must contain a "results" array or this throws.
        val results = response.optJSONArray("results")!!
        if (results.length() > 0) {
            fragment.checkScannedProductOnSuccess(item, results.optJSONObject(0))
        } else {
            fragment.showError(R.string.product_doesnt_exist)
        }
    }
}
