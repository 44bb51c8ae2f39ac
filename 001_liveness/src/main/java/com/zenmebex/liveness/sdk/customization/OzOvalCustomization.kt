/*
 * Optional oval stroke colours, in and out of frame, and width.
 */
package com.zenmebex.liveness.sdk.customization

class OzOvalCustomization {
    var strokeColorFaceInFrame: Int? = null
    var strokeColorFaceOutOfFrame: Int? = null
    var strokeWidth: Int? = null
}
