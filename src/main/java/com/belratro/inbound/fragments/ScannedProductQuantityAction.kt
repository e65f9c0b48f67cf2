/*
 * Continues a product match once VASManager's BEFORE-trigger dialog is done, choosing how the
 * quantity is captured. With an order line quantity above 1, the quantity is typed in the QUANTITY
 * step, or, when the item must be scanned, captured in OrderLineDetailActivity; otherwise 1.0 is
 * reported at once as RESULT_OK, focusing an empty load carrier input first.
 */
package com.belratro.inbound.fragments

import android.app.Activity
import android.content.Intent
import com.belratro.inbound.OrderLineDetailActivity
import com.belratro.inbound.R
import com.belratro.inbound.models.InboundLine
import com.belratro.inbound.models.OrderLine
import com.belratro.inbound.utils.InboundLineFragmentProgress

class ScannedProductQuantityAction(
        private val orderLine: OrderLine,
        private val item: InboundLine,
        private val fragment: InboundLineFragment
) : Function0<Unit> {
    override fun invoke() {
        if (orderLine.quantity > 1) {
            if (!item.mustScan) {
                fragment.setProgress(InboundLineFragmentProgress.QUANTITY)
            } else {
                val intent = Intent(fragment.context, OrderLineDetailActivity::class.java)
                intent.putExtra(fragment.getString(R.string.order_line_key), item)
                // Quantity left is ordered minus what other pairs already hold, e.g. 10 ordered
                // and 4 scanned elsewhere gives 6.
                intent.putExtra(fragment.getString(R.string.quantity_left), fragment.row.orderLineQuantity!! -
                    fragment.handlesInboundLineEvents.getAlreadyScannedQuantity(fragment.row.orderLineId!!,
                    fragment.initialScannedPair))
                fragment.disable()
                fragment.orderLineDetailActivityLauncher.launch(intent)
            }
        } else {
            if (fragment.loadCarrierInput.text.isNullOrEmpty()) {
                fragment.loadCarrierInput.requestFocus()
            }
            fragment.reportQuantityEnteredFinished(1.0, Activity.RESULT_OK)
        }
    }
}
