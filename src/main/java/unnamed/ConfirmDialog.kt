package unnamed

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.belratro.inbound.R

/**
 * Dialog that asks to confirm an action: confirming closes it and runs onConfirm, cancelling only
 * closes it. An empty extra text is left out.
 */
class ConfirmDialog(context: Context, message: String, extraText: String, confirmText: String, onConfirm: () -> Unit) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.confirm_dialog)

        findViewById<TextView>(R.id.message_txt).text = message
        val extraTextView = findViewById<TextView>(R.id.extra_txt)
        extraTextView.text = extraText
        extraTextView.visibility = if (extraText.isEmpty()) View.GONE else View.VISIBLE

        val confirmButton = findViewById<Button>(R.id.confirm_btn)
        confirmButton.text = confirmText
        confirmButton.setOnClickListener {
            dismiss()
            onConfirm()
        }
        findViewById<Button>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }
}
