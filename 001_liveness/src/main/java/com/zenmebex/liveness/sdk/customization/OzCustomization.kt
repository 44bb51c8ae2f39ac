/*
 * Groups the paints drawn around the face oval and the two hint customizations. The not-ok paint
 * is copied from the ok paint when built, so it keeps that stroke setup in red, and reassigning
 * ovalPaintFaceOk later leaves it unchanged.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.Paint

class OzCustomization {
    var ovalPaintBackground: Paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        alpha = 100
    }

    var ovalPaintFaceOk: Paint = Paint().apply {
        color = Color.GREEN
        isAntiAlias = true
        strokeWidth = 30f
        style = Paint.Style.STROKE
    }

    var ovalPaintFaceNotOk: Paint = Paint(ovalPaintFaceOk).apply {
        this.color = Color.RED
    }

    var ozBottomHintCustomization: OzBottomHintCustomization = OzBottomHintCustomization()
    var ozCenterHintCustomization: OzCenterHintCustomization = OzCenterHintCustomization()
}
