// Stand-in for the company's login app (not rebuilt): opens MainActivity with the extras it passes.
package start

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.belratro.inbound.MainActivity
import com.belratro.inbound.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the company's login app, which is not rebuilt: it opens MainActivity with the
 * extras it would pass (account, e-mail, token, server root URL, default printer and the two
 * settings) and grants the camera permission, as the user would have.
 */
object LoginApp {
    fun intent(context: Context, rootUrl: String, token: String?, dontScanProduct: Boolean = false): Intent {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Intent(context, MainActivity::class.java)
            .putExtra(context.getString(R.string.saved_account_key), "warehouse")
            .putExtra(context.getString(R.string.saved_email_key), "staff@example.com")
            .putExtra(context.getString(R.string.saved_token_key), token)
            .putExtra(context.getString(R.string.saved_root_url_key), rootUrl)
            .putExtra(context.getString(R.string.default_printer_key), "printer-1")
            .putExtra(context.getString(R.string.dont_scan_product_inbound_key), dontScanProduct)
            .putExtra(context.getString(R.string.hide_onscreen_keyboard_key), false)
    }

    /** Runs the main looper until done() holds, as the server's answers arrive on it. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
