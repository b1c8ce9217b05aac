/*
 * A click callback whose behaviour is set by its mode. It casts the constructor's callback, view
 * and data to the types that mode needs, then launches an activity, copies text to the clipboard,
 * or saves the upload base URL and token to Telemetry's upload preferences and refreshes the main
 * screen's status.
 */
package app.export

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import dev.zalmetro.LabActivity
import dev.zalmetro.MainActivity
import dev.zalmetro.ToolPlanActivity

// mode 0 opens the lab screen, 1 copies the arm link, anything else saves the upload settings
class ToolPlanClickHandler(
    private val callback: KeyEvent.Callback,
    private val view: View,
    private val data: Any?,
    private val mode: Int,
) : (Any?) -> Any? {
    /**
     * Builds the copy-link handler: mode 1, with data holding the link text and the layout
     * supplying the context for the toast.
     */
    constructor(callback: ToolPlanActivity, data: String, view: LinearLayout) :
        this(callback, view, data, 1)

    override fun invoke(param: Any?): Any? {
        val result = Unit
        val extra = data
        val target = view
        val owner = callback
        val clicked = param as View
        when (mode) {
            0 -> {
                (owner as ToolPlanActivity)
                // The data string becomes the Intent's data URI, which is how LabActivity receives
                // it.
                owner.startActivity(
                    Intent(target.context, LabActivity::class.java).setData(Uri.parse(extra as String)),
                )
            }

            1 -> {
                (owner as ToolPlanActivity)
                val mgr = owner.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                mgr.setPrimaryClip(ClipData.newPlainText("arm link", extra as String))
                Toast.makeText(target.context, "Copied", Toast.LENGTH_SHORT).show()
            }

            else -> {
                (owner as EditText)
                (target as EditText)
                (extra as MainActivity)
                val base = owner.text.toString()
                // The base URL is saved, trimmed, on every press, even when empty.
                Telemetry.uploadPrefs().edit().putString("base", base.trim()).apply()

                val tokenText = target.text.toString()
                // A blank token field leaves the saved token as it is. Clearing the field after a
                // save means a later press that changes only the base keeps the stored token.
                if (!tokenText.isBlank()) {
                    Telemetry.uploadPrefs().edit().putString("token", tokenText.trim()).apply()
                    target.setText("")
                    target.hint = "token saved (paste a new one to replace)"
                }
                Toast.makeText(extra, "Saved", Toast.LENGTH_SHORT).show()
                extra.updateStatus()
            }
        }
        return result
    }
}
