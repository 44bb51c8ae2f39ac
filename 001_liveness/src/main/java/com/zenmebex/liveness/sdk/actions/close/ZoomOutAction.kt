/*
 * Zoom-out action of the deprecated screen: with closer false, success needs the start width
 * divided by the current width to exceed 1.3.
 */
package com.zenmebex.liveness.sdk.actions.close

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class ZoomOutAction(context: CameraActivity) : FaceWidthAction(context, closer = false) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieZoomOut
    override val hintText: Int = R.string.oz_action_zoom_out_go
    override val fileName: String by lazy { "ZoomOut.mp4" }
    /**
     * For example, 175 at start and 120 now gives about 1.46, which passes.
     */
    override val OVAL_MARGIN1_X: Float = 0.12F
}
