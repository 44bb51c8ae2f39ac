/*
 * Tags for captured media, each constant holding a fixed snake_case string in value that stays the
 * same if the constant is renamed.
 */
package com.zenmebex.liveness.sdk.core.model

enum class OzMediaTag (val value: String) {
    VideoSelfieLeft("video_selfie_left"),
    VideoSelfieRight("video_selfie_right"),
    VideoSelfieDown("video_selfie_down"),
    VideoSelfieHigh("video_selfie_high"),
    VideoSelfieZoomIn("video_selfie_zoom_in"),
    VideoSelfieZoomOut("video_selfie_zoom_out"),
    VideoSelfieSmile("video_selfie_smile"),
    VideoSelfieEyes("video_selfie_eyes"),
    VideoSelfieScan("video_selfie_scan"),
    PhotoIdFront("photo_id_front"),
    PhotoIdBack("photo_id_back"),
    /**
     * Blank also carries a video_selfie string.
     */
    Blank("video_selfie_blank");
}
