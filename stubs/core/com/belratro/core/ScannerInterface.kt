// A stand-in for the maker's core library interface ScannerInterface: a source of scanned barcodes.
package com.belratro.core

interface ScannerInterface {
    fun register(callback: (String) -> Unit)

    fun unregister()
}
