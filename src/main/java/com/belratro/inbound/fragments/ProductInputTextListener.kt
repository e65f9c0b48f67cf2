/*
 * Puts camera-scanned text into the product input, then sends ENTER through the host activity,
 * which must be an AppCompatActivity or the cast throws.
 */
package com.belratro.inbound.fragments

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity

@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
class ProductInputTextListener(private val fragment: InboundLineFragment): Function1<String, Unit> {
    override fun invoke(value: String) {
        fragment.productInput.setText(value)
        // Simulate an ENTER key press
        (fragment.handlesInboundLineEvents as AppCompatActivity)
                .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }
}
