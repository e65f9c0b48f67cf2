package com.belratro.inbound.fragments

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity

@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
class LoadCarrierInputTextListener(
        private val fragment: InboundLineFragment
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // The text is set before ENTER so the handler sees it. handlesInboundLineEvents must be an
        // AppCompatActivity.
        fragment.loadCarrierInput.setText(value)
        (fragment.handlesInboundLineEvents as AppCompatActivity)
                .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }
}
