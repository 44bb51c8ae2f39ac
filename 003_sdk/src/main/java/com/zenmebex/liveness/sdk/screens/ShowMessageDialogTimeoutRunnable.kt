/*
 * Shows a failure dialog in the SDK's configured dialog style, with a localized title and message.
 * Dismissing it in any way restarts the current action.
 */
package com.zenmebex.liveness.sdk.screens

import androidx.appcompat.app.AlertDialog
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK

internal class ShowMessageDialogTimeoutRunnable(private val activity: OldActionActivity) :
    Runnable {
    override fun run() {
        try {
            AlertDialog.Builder(
                activity,
                OzLivenessSDK.customization.dialogCustomization.style
            )
                .setTitle(activity.getLocalizedString(R.string.oz_alert_dialog_fail_action_title))
                .setMessage(activity.getLocalizedString(R.string.oz_action_repeat))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener {
                    // This runs on every dismissal, including a tap on OK, because the positive
                    // button has no listener of its own.
                    activity.actionsDelegate.restartCurrentAction("restart after timeout. New attempt")
                }
                .show()
        } catch (e: Exception) {
        }
    }
}
