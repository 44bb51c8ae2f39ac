/*
 * Zoom-in action of the deprecated screen: with closer set, success needs the face width to grow
 * past the 1.3 ratio against the start frame.
 */
package com.zenmebex.liveness.sdk.actions.close

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class CloseInAction(context: CameraActivity) : FaceWidthAction(context, closer = true) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieZoomIn
    override val hintText: Int = R.string.oz_action_zoom_in_go
    override val fileName: String by lazy { "ZoomIn.mp4" }
    /**
     * Used by CameraActivity.startAction to reset the oval; zoom-in uses 0.25, zoom-out 0.12.
     */
    override val OVAL_MARGIN1_X: Float = 0.25F
}
