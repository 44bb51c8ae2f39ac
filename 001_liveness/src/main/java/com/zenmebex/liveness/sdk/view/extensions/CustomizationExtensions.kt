/*
 * Copies optional styling from the SDK's global customization object onto the camera screen's two
 * hint text views: the bottom hint and the shorter center hint. setCustomization runs both
 * helpers. Each helper reads one customization group and changes only the properties that are
 * non-null, so any unset value keeps the layout's default. The views are looked up by id on the
 * given activity, so the call must come after that activity's content view holds those ids.
 */
package com.zenmebex.liveness.sdk.view.extensions

import android.os.Build
import android.widget.TextView
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK

@Deprecated(message = "")
internal class CustomizationExtensions {

    companion object {

        internal fun setCustomization(context: CameraActivity) {
            setBottomHintCustomization(context)
            setCenterHintCustomization(context)
        }

        private fun setBottomHintCustomization(context: CameraActivity) {

            OzLivenessSDK.ozCustomization.ozBottomHintCustomization.apply {
                backgroundColor?.run {
                    context.findViewById<TextView>(R.id.textViewHintOzSDK).setBackgroundColor(this)
                }
                textColor?.run {
                    context.findViewById<TextView>(R.id.textViewHintOzSDK).setTextColor(this)
                }
                textFont?.run {
                    context.findViewById<TextView>(R.id.textViewHintOzSDK).typeface = this
                }

                // Letter spacing exists only from Lollipop. On older devices the same value is
                // applied as horizontal text scaling instead, so there it acts as a width
                // multiplier rather than as spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textSpacing?.run {
                        context.findViewById<TextView>(R.id.textViewHintOzSDK).letterSpacing = this
                    }
                } else {
                    textSpacing?.run {
                        context.findViewById<TextView>(R.id.textViewHintOzSDK).textScaleX = this
                    }
                }

                // The TextView textSize setter takes scaled pixels, so this value is read as sp.
                textSize?.run {
                    context.findViewById<TextView>(R.id.textViewHintOzSDK).textSize = this
                }
            }
        }


        /**
         * Follows the same rules as the bottom hint, applied to the center hint view.
         */
        private fun setCenterHintCustomization(context: CameraActivity) {

            OzLivenessSDK.ozCustomization.ozCenterHintCustomization.apply {
                backgroundColor?.run {
                    context.findViewById<TextView>(R.id.textViewShortHintOzSDK).setBackgroundColor(this)
                }
                textColor?.run {
                    context.findViewById<TextView>(R.id.textViewShortHintOzSDK).setTextColor(this)
                }
                textFont?.run {
                    context.findViewById<TextView>(R.id.textViewShortHintOzSDK).typeface = this
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textSpacing?.run {
                        context.findViewById<TextView>(R.id.textViewShortHintOzSDK).letterSpacing = this
                    }
                } else {
                    textSpacing?.run {
                        context.findViewById<TextView>(R.id.textViewShortHintOzSDK).textScaleX = this
                    }
                }

                textSize?.run {
                    context.findViewById<TextView>(R.id.textViewShortHintOzSDK).textSize = this
                }
            }

        }
    }

}
