/*
 * Reports a failed product lookup from InboundLineFragment as a short toast, with "Server" filled
 * into the message's format placeholder.
 */
package com.belratro.inbound.fragments

import android.widget.Toast
import com.android.volley.VolleyError
import com.belratro.core.Http

class ScannedProductErrorListener(
        private val fragment: InboundLineFragment
) : Function1<VolleyError, Unit> {
    override fun invoke(error: VolleyError) {
        Toast.makeText(
                fragment.context,
                String.format(fragment.getString(Http.getErrorMsg(error)), "Server"),
                Toast.LENGTH_SHORT
        ).show()
    }
}
