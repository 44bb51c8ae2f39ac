/*
 * Copies the optional bottom-hint and center-hint styles from an OzCustomization onto the host's
 * two hint TextViews. setCustomization applies the bottom style to textViewHintOzSDK and the
 * center style to textViewShortHintOzSDK. Any style field and either view may be null. A null
 * field leaves the view's current value unchanged, and a null view makes that setting do nothing.
 */
package com.zenmebex.liveness.sdk2.screen

import android.os.Build
import android.widget.TextView
import com.zenmebex.liveness.sdk.customization.OzCustomization

object CustomizationExtensions {

    interface Customizeable {
        val textViewHintOzSDK: TextView?
        val textViewShortHintOzSDK: TextView?
    }

    /**
     * The two helpers touch different views, so their order does not change the outcome.
     */
    fun setCustomization(customizeable: Customizeable, ozCustomization: OzCustomization) {
        customizeable.setBottomHintCustomization(ozCustomization)
        customizeable.setCenterHintCustomization(ozCustomization)
    }

    private fun Customizeable.setBottomHintCustomization(ozCustomization: OzCustomization) {
        ozCustomization.ozBottomHintCustomization
            .backgroundColor?.let { backgroundColor ->
                textViewHintOzSDK?.setBackgroundColor(backgroundColor)
            }
        ozCustomization.ozBottomHintCustomization
            .textColor?.let { textColor ->
                textViewHintOzSDK?.setTextColor(textColor)
            }
        ozCustomization.ozBottomHintCustomization.textFont?.let { textFont ->
            textViewHintOzSDK?.typeface = textFont
        }
        // letterSpacing exists only from API 21, so older devices put the same number into
        // textScaleX, which stretches glyphs horizontally instead of spacing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ozCustomization.ozBottomHintCustomization.textSpacing?.let { textSpacing ->
                textViewHintOzSDK?.letterSpacing = textSpacing
            }
        } else {
            ozCustomization.ozBottomHintCustomization.textSpacing?.let { textSpacing ->
                textViewHintOzSDK?.textScaleX = textSpacing
            }
        }
        // The property setter calls setTextSize(float), so the value is read as scaled pixels
        // (sp).
        ozCustomization.ozBottomHintCustomization
            .textSize?.let { textSize ->
                textViewHintOzSDK?.textSize = textSize
            }
    }

    private fun Customizeable.setCenterHintCustomization(ozCustomization: OzCustomization) {
        ozCustomization.ozCenterHintCustomization
            .backgroundColor?.let { backgroundColor ->
                textViewShortHintOzSDK?.setBackgroundColor(backgroundColor)
            }
        ozCustomization.ozCenterHintCustomization.textColor?.let { textColor ->
            textViewShortHintOzSDK?.setTextColor(textColor)
        }
        ozCustomization.ozCenterHintCustomization.textFont?.let { textFont ->
            textViewShortHintOzSDK?.typeface = textFont
        }
        // Same API split as for the bottom hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ozCustomization.ozCenterHintCustomization.textSpacing?.let { textSpacing ->
                textViewShortHintOzSDK?.letterSpacing = textSpacing
            }
        } else {
            ozCustomization.ozCenterHintCustomization.textSpacing?.let { textSpacing ->
                textViewShortHintOzSDK?.textScaleX = textSpacing
            }
        }
        ozCustomization.ozCenterHintCustomization.textSize?.let { textSize ->
            textViewShortHintOzSDK?.textSize = textSize
        }
    }
}
