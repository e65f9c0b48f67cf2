// A stand-in for the maker's core library class Scanner, and a device stand-in for the hardware
// barcode scanner: a scan arrives as a broadcast with action com.belratro.core.SCAN and the text in
// the string extra "barcode". One listener takes the scans: the latest registration still in place.
package com.belratro.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class Scanner(private val context: Context) : ScannerInterface {
    private var receiver: BroadcastReceiver? = null

    override fun register(callback: (String) -> Unit) {
        // Registering again replaces the earlier receiver and makes this the latest registration.
        unregister()
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (registered.lastOrNull() !== this@Scanner) return
                val barcode = intent.getStringExtra(EXTRA_BARCODE) ?: return
                callback(barcode)
            }
        }
        val filter = IntentFilter(ACTION_SCAN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(newReceiver, filter)
        }
        receiver = newReceiver
        registered.add(this)
    }

    override fun unregister() {
        val current = receiver ?: return
        receiver = null
        registered.remove(this)
        context.unregisterReceiver(current)
    }

    companion object {
        // Registrations in the order they were made; an unregister ends only its own.
        private val registered = mutableListOf<Scanner>()
        const val ACTION_SCAN = "com.belratro.core.SCAN"
        const val EXTRA_BARCODE = "barcode"
    }
}
