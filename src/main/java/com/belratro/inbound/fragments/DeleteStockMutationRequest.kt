/*
 * A Volley DELETE with a JSON body whose headers come from Http.getHeaders, using the fragment's
 * context and shared preferences.
 */
package com.belratro.inbound.fragments

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.belratro.core.Http
import org.json.JSONObject

class DeleteStockMutationRequest(url: String, data: JSONObject?, private val fragment: InboundLineFragment,
                                 listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) :
    JsonObjectRequest(Method.DELETE, url, data, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        // Read when Volley builds the request, so the fragment must still be attached, since
        // context!! throws otherwise.
        return Http.getHeaders(fragment.context!!, fragment.sharedPref)
    }
}
