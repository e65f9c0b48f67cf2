// A stand-in for the maker's core library object CameraBarCodeScannerActivityCallbackManager: holds
// the callback that CameraBarcodeScannerActivity hands its result to.
package com.belratro.core

object CameraBarCodeScannerActivityCallbackManager {
    internal var scanCallback: ((String) -> Unit)? = null

    fun setCallback(callback: (String) -> Unit) {
        scanCallback = callback
    }
}
