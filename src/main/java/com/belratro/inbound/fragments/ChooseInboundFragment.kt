/*
 * Shows one inbound as a clickable card. The card text is the inbound_info string filled with the
 * number, followed by the customs marker for customs orders, and the client code, trimmed with
 * trimMargin and rendered through StringUtils.formatHTML; tapping the layout passes the number to
 * the host activity.
 */
package com.belratro.inbound.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belratro.inbound.R
import com.belratro.inbound.models.CompactInbound
import com.belratro.inbound.utils.StringUtils

class ChooseInboundFragment : Fragment() {

    interface FragmentOnClickHandler {
        fun fragmentOnClick(orderNumber: Int)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The "item" argument is required; without it the !! throws when the view is built.
        val item: CompactInbound = arguments?.getParcelable("item")!!
        val fragmentView = inflater.inflate(R.layout.fragment_inbound, container, false)
        fragmentView.findViewById<TextView>(R.id.txt_fragment).text =
                StringUtils.formatHTML(
                        getString(R.string.inbound_info,
                            "${item.number}${if (item.isCustomsOrder
                                    ) getString(R.string.customs_order_indicator) else ""}",
                            item.clientCode
                        ).trimMargin()
                )

        // The host is cast at tap time, so an activity without FragmentOnClickHandler fails only
        // when the card is tapped.
        fragmentView.findViewById<LinearLayout>(R.id.linear_layout).setOnClickListener {
            (requireActivity() as FragmentOnClickHandler).fragmentOnClick(item.number)
        }

        return fragmentView
    }
}
