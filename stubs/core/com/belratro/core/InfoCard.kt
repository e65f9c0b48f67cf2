// A stand-in for the maker's core library class InfoCard: a card showing "label: value" rows, with
// a top-right icon and a top-right text.
package com.belratro.core

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

class InfoCard : MaterialCardView {
    val topRightIconId: Int? = View.generateViewId()
    private val textId = View.generateViewId()
    private val rows = LinearLayout(context)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        val padding = (16 * resources.displayMetrics.density).toInt()
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(padding, padding, padding, padding)
        addView(rows, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Top-right corner: the text, then the icon.
        val text = TextView(context)
        text.id = textId
        val icon = ImageView(context)
        icon.id = topRightIconId!!
        icon.setImageResource(android.R.drawable.checkbox_on_background)
        val corner = LinearLayout(context)
        corner.setPadding(padding, padding, padding, padding)
        corner.addView(text)
        corner.addView(icon)
        addView(corner, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun getTopRightTextId(): Int = textId

    // One row per entry, in the map's order, replacing the earlier rows.
    fun setValues(values: Map<String, String>) {
        rows.removeAllViews()
        for ((label, value) in values) {
            val row = TextView(context)
            row.text = "$label: $value"
            rows.addView(row)
        }
    }
}
