/*
 * Shows one order line, read from the fragment arguments, as a selectable card. onCreateView fills
 * the card and sends clicks on the layout to onSelect with this fragment, so the caller decides
 * which fragments to select or deselect. select and deselect switch isSelected, the check icon and
 * the stroke color, and they use card and checkIcon, so onCreateView must run before either is
 * called.
 */
package com.belratro.inbound.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.belratro.core.InfoCard
import com.belratro.inbound.R
import com.belratro.inbound.models.OrderLine
import com.belratro.inbound.utils.StringUtils

class SelectFragment(
    var isSelected: Boolean = false,
    val onSelect: (selectFragment: SelectFragment) -> Unit,
    val lastUsed: Boolean
) : Fragment() {

    private lateinit var view: View
    lateinit var orderLine: OrderLine
    lateinit var card: InfoCard
    lateinit var checkIcon: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Throws if the arguments hold no OrderLine under the order_line_key string, so whoever
        // creates the fragment must set it before the fragment is shown.
        orderLine = arguments?.getParcelable<OrderLine>(getString(R.string.order_line_key))!!
        view = inflater.inflate(R.layout.fragment_select, container, false)

        card = view.findViewById(R.id.fragment_card)
        card.setValues(
            mapOf(
                "Productcode" to orderLine.productCode,
                "Batch code" to orderLine.batchCode.toString(),
                "Serienummer" to StringUtils.nullToDash(orderLine.serialNumber),
                "THT Datum" to StringUtils.nullToDash(orderLine.expirationDate)
            )
        )

        checkIcon = card.findViewById(card.topRightIconId!!)

        // Every fresh view starts deselected, which sets isSelected to false whatever value was
        // passed to the constructor.
        this.deselect()

        view.findViewById<LinearLayout>(R.id.linear_layout).apply {
            setOnClickListener {
                onSelect(this@SelectFragment)
            }
        }

        return view
    }

    fun select() {
        isSelected = true
        checkIcon.visibility = View.VISIBLE
        card.setStrokeColor(requireContext().getColor(R.color.green))
    }

    fun deselect() {
        isSelected = false
        checkIcon.visibility = View.GONE
        card.setStrokeColor(requireContext().getColor(R.color.dark_blue_trans))
    }
}
