/*
 * Deprecated status list without resource ids; OzApiStatusMediaAnalyse replaces it, and NULL_TEXT
 * has no counterpart there.
 */
package com.zenmebex.liveness.sdk.utility.enums

@Deprecated(
    message = "use instead OzApiStatusMediaAnalyse",
    replaceWith = ReplaceWith("OzApiStatusMediaAnalyse")
)
enum class OzApiStatusVideoAnalyse {
    UPLOAD_STATUS_PROCESSING, UPLOAD_STATUS_DONE, ANALYSE_STATUS_PROCESSING, NULL_TEXT
}
