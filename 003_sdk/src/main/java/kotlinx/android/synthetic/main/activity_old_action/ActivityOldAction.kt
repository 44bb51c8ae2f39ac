// The view accessors for layout activity_old_action that the Kotlin Android Extensions plugin
// used to generate: one per id that OldActionActivity uses.
package kotlinx.android.synthetic.main.activity_old_action

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView
import com.zenmebex.liveness.sdk.widgets.OzOvalView

val Activity.preview: AutoFitTextureView get() = findViewById(R.id.preview)
val Activity.ozOval: OzOvalView get() = findViewById(R.id.ozOval)
val Activity.centerHint: TextView get() = findViewById(R.id.centerHint)
val Activity.scanHint: TextView get() = findViewById(R.id.scanHint)
val Activity.close: ImageButton get() = findViewById(R.id.close)
val Activity.logText: TextView get() = findViewById(R.id.logText)
val Activity.logo: ImageView get() = findViewById(R.id.logo)
val Activity.viewLog: Button get() = findViewById(R.id.viewLog)
val Activity.versionText: TextView get() = findViewById(R.id.versionText)
