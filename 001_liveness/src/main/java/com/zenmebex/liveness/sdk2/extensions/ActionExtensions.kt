/*
 * Maps each OzAction value to a fresh BaseAction that reports to the given listener. The when has
 * no else branch, so adding an OzAction value will not compile until it is mapped here.
 */
package com.zenmebex.liveness.sdk2.extensions

import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.liveness.sdk2.action.BaseAction
import com.zenmebex.liveness.sdk2.action.EyeBlinkAction
import com.zenmebex.liveness.sdk2.action.ScanAction
import com.zenmebex.liveness.sdk2.action.SmileAction
import com.zenmebex.liveness.sdk2.action.head.HeadDownAction
import com.zenmebex.liveness.sdk2.action.head.HeadLeftActionMirroredWorkaround
import com.zenmebex.liveness.sdk2.action.head.HeadRightActionMirroredWorkaround
import com.zenmebex.liveness.sdk2.action.head.HeadUpAction
import com.zenmebex.liveness.sdk2.action.zoom.ZoomInAction
import com.zenmebex.liveness.sdk2.action.zoom.ZoomOutAction

/**
 * A new action of this kind; HeadLeft and HeadRight are done by the mirrored workarounds, a pair of
 * opposite turns with their own tags.
 */
internal fun create(action: OzLivenessSDK.OzAction, listener: BaseAction.Listener): BaseAction = when (action) {
    // A new instance is created on each call, so restarts begin with fresh action state.
    OzLivenessSDK.OzAction.Smile -> SmileAction(listener)
    OzLivenessSDK.OzAction.ZoomIn -> ZoomInAction(listener)
    OzLivenessSDK.OzAction.ZoomOut -> ZoomOutAction(listener)
    OzLivenessSDK.OzAction.EyeBlink -> EyeBlinkAction(listener)
    OzLivenessSDK.OzAction.HeadUp -> HeadUpAction(listener)
    OzLivenessSDK.OzAction.HeadDown -> HeadDownAction(listener)
    // CheckScreensTest expects HeadLeft to come back tagged video_selfie_right and HeadRight
    // tagged video_selfie_left.
    OzLivenessSDK.OzAction.HeadLeft -> HeadLeftActionMirroredWorkaround(listener)
    OzLivenessSDK.OzAction.HeadRight -> HeadRightActionMirroredWorkaround(listener)
    // Scan is a timed action; see ScanAction.
    OzLivenessSDK.OzAction.Scan -> ScanAction(listener)
}
