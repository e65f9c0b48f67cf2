package com.belratro.inbound.fragments

import com.belratro.inbound.R
import com.belratro.inbound.models.InboundLine
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
class ScannedProductSuccessListener(
        private val results: Ref.ObjectRef<JSONArray>,
        private val fragment: InboundLineFragment,
        private val item: InboundLine
) : Function1<JSONObject, Unit> {
    override fun invoke(response: JSONObject) {
        // The response must contain a "results" array or this throws. It is stored in the shared
        // ref so the caller can read it afterwards.
        results.element = response.optJSONArray("results")!!
        // Only the first match is checked. An empty list means the product is unknown.
        if (results.element.length() > 0) {
            fragment.checkScannedProductOnSuccess(item, results.element.optJSONObject(0))
        } else {
            fragment.showError(R.string.product_doesnt_exist)
        }
    }
}
