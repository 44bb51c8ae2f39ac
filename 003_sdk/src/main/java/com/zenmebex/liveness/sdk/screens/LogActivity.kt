/*
 * Displays the text returned by OzLoggerImpl.readLog() in a scrollable view and scrolls it to the
 * end. Two buttons act on it: one clears the stored log and blanks the view, the other copies the
 * shown text to the clipboard.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zenmebex.base.activity.BaseActivity
import com.zenmebex.base.utils.delay
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl

class LogActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        val logTextView: TextView = findViewById(R.id.logText)
        logTextView.text = OzLoggerImpl.readLog()
        // Scrolling is deferred so the view is laid out first; run directly in onCreate, the
        // content height would still be zero and the log would stay at the top.
        delay(1L) {
            // The bottom of the content is targeted by using the first child's height as the y
            // offset. For example, 3000 px of text gives scrollTo(0, 3000).
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, findViewById<ScrollView>(R.id.scrollView).getChildAt(0).height)
        }

        findViewById<Button>(R.id.clearButton).setOnClickListener {
            OzLoggerImpl.clearLog()
            // The view keeps its own copy of the text, so it is blanked here as well as clearing
            // the logger.
            logTextView.text = ""
        }

        findViewById<Button>(R.id.copyButton).setOnClickListener {
            // Any exception thrown here is swallowed, so on failure no toast appears.
            try {
                val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData =
                    ClipData.newPlainText("log", findViewById<TextView>(R.id.logText).text)
                manager.setPrimaryClip(clip)
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
            }
        }
    }
}
