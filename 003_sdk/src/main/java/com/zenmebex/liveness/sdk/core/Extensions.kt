/*
 * Maps an OzLivenessSDK.OzAction to a new BaseAction subtype, handing every created action the
 * same listener and action session id that the caller supplies.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.actions.BlankAction
import com.zenmebex.liveness.sdk.actions.EyeBlinkAction
import com.zenmebex.liveness.sdk.actions.ScanAction
import com.zenmebex.liveness.sdk.actions.SmileAction
import com.zenmebex.liveness.sdk.actions.head.HeadDownAction
import com.zenmebex.liveness.sdk.actions.head.HeadLeftAction
import com.zenmebex.liveness.sdk.actions.head.HeadRightAction
import com.zenmebex.liveness.sdk.actions.head.HeadUpAction
import com.zenmebex.liveness.sdk.actions.zoom.ZoomInAction
import com.zenmebex.liveness.sdk.actions.zoom.ZoomOutAction

/**
 * The when has no else branch and must yield a BaseAction, so an OzAction constant added without
 * its own branch here stops the build.
 */
internal fun OzLivenessSDK.OzAction.create(listener: BaseAction.Listener, actionSessionId: String): BaseAction = when(this) {
    // Both arguments go unchanged, in the same order, to each constructor; nothing is checked or
    // defaulted here.
    OzLivenessSDK.OzAction.Smile -> SmileAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.ZoomIn -> ZoomInAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.ZoomOut -> ZoomOutAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.EyeBlink -> EyeBlinkAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.HeadUp -> HeadUpAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.HeadDown -> HeadDownAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.HeadLeft -> HeadLeftAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.HeadRight -> HeadRightAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.Scan -> ScanAction(listener, actionSessionId)
    OzLivenessSDK.OzAction.Blank -> BlankAction(listener, actionSessionId)
}
