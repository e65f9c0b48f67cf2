// A stand-in for the maker's core library class CameraBarcodeScannerActivity, and a device stand-in
// for the camera scanner: the barcode is typed into a text field and confirmed with OK.
package com.belratro.core

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class CameraBarcodeScannerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val input = EditText(this)
        input.setSingleLine(true)

        val okButton = Button(this)
        okButton.setText(android.R.string.ok)
        okButton.setOnClickListener {
            CameraBarCodeScannerActivityCallbackManager.scanCallback?.invoke(input.text.toString())
            finish()
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(input)
        layout.addView(okButton)
        setContentView(layout)
    }
}
