/*
 * Lets callers close the liveness screen from any thread: cancel posts a FORCE_CLOSED shutdown to
 * the UI thread and ignores any exception it throws.
 */
package com.zenmebex.liveness.sdk.screens

import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode

class ActivityCancelable(
    private val activity: OldActionActivity
) : Cancelable {
    override fun cancel() {
        activity.runOnUiThread {
            try {
                activity.shutDown(OzLivenessResultCode.FORCE_CLOSED)
            } catch (ex: Exception) {
                //ignore
            }
        }
    }
}
