/*
 * Turns a list of order lines into InfoCard rows, each showing the line's product details and how
 * much of it is still left to scan. getView inflates a fresh row on every call and ignores
 * convertView. It lists only the fields that have values and puts the remaining quantity in the
 * card's top-right text. The caller supplies getAlreadyScannedQuantity, so each new call to
 * getView reflects the current scan progress.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belratro.core.InfoCard
import com.belratro.inbound.R
import com.belratro.inbound.models.OrderLine
import com.belratro.inbound.utils.StringUtils
import java.util.UUID

class OrderLineLeftInfoAdapter(
    private val context: Context,
    private val orderLines: List<OrderLine>,
    private val getAlreadyScannedQuantity: (orderLineId: UUID) -> Double
) : BaseAdapter() {

    override fun getCount(): Int = orderLines.size
    override fun getItem(position: Int): OrderLine = orderLines[position]
    /**
     * The row id is just the position, so it stays valid only while the list does not change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mInflater = LayoutInflater.from(context)
        val view: View = mInflater.inflate(R.layout.fragment_order_line_left_info, parent, false)
        val orderLine = getItem(position)
        val card: InfoCard = view.findViewById(R.id.fragment_card)

        // mutableMapOf keeps insertion order, so the labels reach the card in the order they are
        // added below.
        val orderLineInfo: MutableMap<String, String> = mutableMapOf()

        if (orderLine.productName.isNotEmpty()) {
            orderLineInfo["Product Name"] = orderLine.productName
        }

        if (orderLine.productCode.isNotEmpty()) {
            orderLineInfo["Product Code"] = orderLine.productCode
        }

        if (orderLine.productGTIN.isNullOrEmpty().not()) {
            orderLineInfo["Product GTIN"] = orderLine.productGTIN!!
        }

        if (orderLine.batchCode.isNullOrEmpty().not()) {
            orderLineInfo["Batch Code"] = orderLine.batchCode!!
        }

        if (orderLine.serialNumber.isNullOrEmpty().not()) {
            orderLineInfo["Serial Number"] = orderLine.serialNumber!!
        }

        if (orderLine.expirationDate.isNotEmpty()) {
            orderLineInfo["Expiration Date"] = orderLine.expirationDate
        }

        if (orderLine.productDescription.isNullOrEmpty().not()) {
            orderLineInfo["Product Description"] = orderLine.productDescription!!
        }

        card.setValues(orderLineInfo)

        // Over-scanned amount. With quantity 5 and 7 scanned, this is 2. When no more than the
        // quantity was scanned, it is 0.
        val extra = maxOf(-(orderLine.quantity - getAlreadyScannedQuantity(orderLine.id)), 0.0)
        // Amount still to scan, clamped at 0. With quantity 5 and 3 scanned, this is 2. With 7
        // scanned, it is 0.
        val quantity = maxOf(orderLine.quantity - getAlreadyScannedQuantity(orderLine.id), 0.0)
        // The extra part is added only when over-scanned. In the 5 and 7 case, the formatted 0 is
        // followed by "x +2.0", because the Double is joined as text without formatting.
        val quantityText = StringUtils.formatNumber(context, quantity) + "x" + (if (extra > 0) " +" + extra else "")

        val textView = card.findViewById<TextView>(card.getTopRightTextId())
        textView.text = quantityText

        return view
    }
}
