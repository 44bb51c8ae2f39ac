package com.zenmebex.liveness.sdk.screens

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.widgets.OzOvalView

internal class LightAnalyzeListener(private val activity: OldActionActivity) : (Boolean) -> Unit {

    @Suppress("MagicNumber")
    override fun invoke(triggered: Boolean) {
        // Only a true trigger acts; false changes nothing.
        if (triggered) {
            activity.findViewById<OzOvalView>(R.id.ozOval).trigger()

            // Raises brightness from its current value to full over 250 ms, slowing towards the
            // end; the system default (-1) has no level to start from, so it goes to full at once.
            // The attributes are reassigned on every frame so that the window applies the new
            // value.
            ValueAnimator
                .ofFloat(activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 1f, 1f)
                .apply {
                    addUpdateListener { animation ->
                        activity.runOnUiThread {
                            activity.window.attributes = activity.window.attributes.apply {
                                screenBrightness = animation.animatedValue as Float
                            }
                        }
                    }
                    duration = 250L
                    interpolator = DecelerateInterpolator()
                }
                .start()
        }
    }
}
