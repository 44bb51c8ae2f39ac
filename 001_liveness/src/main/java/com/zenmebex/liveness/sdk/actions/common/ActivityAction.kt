/*
 * Maps each Action value to a new action object bound to the given CameraActivity. The factory
 * keeps no state, so each call builds a fresh instance.
 */
package com.zenmebex.liveness.sdk.actions.common

import com.zenmebex.liveness.sdk.actions.BaseAction
import com.zenmebex.liveness.sdk.actions.ScanAction
import com.zenmebex.liveness.sdk.actions.close.CloseInAction
import com.zenmebex.liveness.sdk.actions.close.ZoomOutAction
import com.zenmebex.liveness.sdk.actions.eyeblink.EyeBlink
import com.zenmebex.liveness.sdk.actions.head.HeadDownAction
import com.zenmebex.liveness.sdk.actions.head.HeadLeftAction
import com.zenmebex.liveness.sdk.actions.head.HeadRightAction
import com.zenmebex.liveness.sdk.actions.head.HeadUpAction
import com.zenmebex.liveness.sdk.actions.smile.SmileAction
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.Action

@Deprecated("")
class ActivityAction {

    companion object {
        internal fun selectAction(context: CameraActivity, action: Action): BaseAction? {

            // Because this `when` is an expression, it must cover every Action value, so each case
            // builds one action and no branch returns null.
            return when (action) {
                Action.EyeBlink -> EyeBlink(context)
                Action.Scan -> ScanAction(context)
                Action.Smile -> SmileAction(context)
                Action.ZoomOut -> ZoomOutAction(context)
                // Action.ZoomIn is handled by CloseInAction, not by a class named after ZoomIn.
                Action.ZoomIn -> CloseInAction(context)
                Action.HeadUp -> HeadUpAction(context)
                Action.HeadDown -> HeadDownAction(context)
                Action.HeadLeft -> HeadLeftAction(context)
                Action.HeadRight -> HeadRightAction(context)
            }

        }
    }

}
