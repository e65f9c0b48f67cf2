// A stand-in for the maker's core library class DummyScanner: a scanner that never scans.
package com.belratro.core

class DummyScanner : ScannerInterface {
    override fun register(callback: (String) -> Unit) {
    }

    override fun unregister() {
    }
}
