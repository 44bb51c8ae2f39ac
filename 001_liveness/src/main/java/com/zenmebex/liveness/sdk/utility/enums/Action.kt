/*
 * Deprecated list of liveness actions; the annotation points callers to OzLivenessSDK.OzAction
 * instead.
 */
package com.zenmebex.liveness.sdk.utility.enums

@Deprecated(
    message = "use instead OzLivenessSDK.OzAction",
    replaceWith = ReplaceWith("OzLivenessSDK.OzAction")
)
enum class Action {
    ZoomIn,
    ZoomOut,
    Smile,
    EyeBlink,
    Scan,
    HeadUp,
    HeadDown,
    HeadRight,
    HeadLeft
}
