/*
 * Head-turn action of the deprecated screen. It passes once the face's Y Euler angle rises above
 * the threshold, from a start position that the base check accepts.
 */
package com.zenmebex.liveness.sdk.actions.head

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags

@Deprecated("")
class HeadLeftAction(context: CameraActivity) : BaseAction(context) {

    override val tag: NetworkMediaTags = NetworkMediaTags.VideoSelfieLeft
    override val hintText: Int = R.string.oz_action_head_left_go
    override val fileName: String by lazy { "HeadLeft.mp4" }
    override val OVAL_MARGIN1_X: Float = 0.15F

    // The turn starts from a frontal face, which the base start check asks for.
    override fun checkSuccess(): Boolean = smartFrame.face?.let { it.headEulerAngleY > HEAD_ANGLE_THRESHOLD } ?: false

    companion object {
        /**
         * The comparison is strict: 35 passes, but exactly 30 does not. CheckScreensTest reaches
         * this with a face whose nose is shifted by 40.
         */
        const val HEAD_ANGLE_THRESHOLD = 30
    }
}
