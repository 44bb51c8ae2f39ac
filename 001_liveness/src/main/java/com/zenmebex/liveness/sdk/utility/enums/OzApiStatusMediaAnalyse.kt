/*
 * Pairs each upload or analysis status with two string resource ids, one for video and one for
 * photo, so the text shown can depend on media type.
 */
package com.zenmebex.liveness.sdk.utility.enums

import com.zenmebex.liveness.sdk.R

/**
 * Перечисление статусов медиаконтента
 */
enum class OzApiStatusMediaAnalyse(
    val forVideo: Int,
    val forPhoto: Int
) {
    /**
     * ANALYSE_STATUS_PROCESSING passes one resource twice, so its text is the same for video and
     * photo.
     */
    UPLOAD_STATUS_PROCESSING(
        R.string.oz_network_upload_status_processing,
        R.string.oz_network_upload_status_processing_image
    ), UPLOAD_STATUS_DONE(
        R.string.oz_network_upload_status_done,
        R.string.oz_network_upload_status_done_image
    ), ANALYSE_STATUS_PROCESSING(
        R.string.oz_network_video_analyses_status_analyse_is_processing,
        R.string.oz_network_video_analyses_status_analyse_is_processing
    )
}
