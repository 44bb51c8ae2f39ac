/*
 * When invoked, posts a SetupRunnable to the first view returned for the window's content
 * container; if it returns no view, nothing is posted.
 */
package com.zenmebex.liveness.sdk.screens

import android.view.ViewGroup
import com.zenmebex.base.utils.getAllChildren

internal class OnStartLambda(private val activity: OldActionActivity) : Function0<Unit> {
    override fun invoke() {
        val container = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        container.getAllChildren().firstOrNull()?.run {
            post(SetupRunnable(activity))
        }
    }
}
