/*
 * Maps each media tag constant to the lowercase string sent to the server, and offers a lookup
 * from that string back to the constant.
 */
package com.zenmebex.liveness.sdk.utility.enums

/**
 * Класс используется для хранения тегов медиафайлов
 */
enum class NetworkMediaTags(val value: String) {
    VideoSelfieLeft(value = "video_selfie_left"),
    VideoSelfieRight(value = "video_selfie_right"),
    VideoSelfieDown(value = "video_selfie_down"),
    VideoSelfieHigh(value = "video_selfie_high"),
    VideoSelfieZoomIn(value = "video_selfie_zoom_in"),
    VideoSelfieZoomOut(value = "video_selfie_zoom_out"),
    VideoSelfieSmile(value = "video_selfie_smile"),
    VideoSelfieEyes(value = "video_selfie_eyes"),
    VideoSelfieScan(value = "video_selfie_scan"),
    PhotoIdFront(value = "photo_id_front"),
    PhotoIdBack(value = "photo_id_back");

    companion object {
        /**
         * Linear search comparing value exactly, so "photo_id_front" gives PhotoIdFront while
         * "PHOTO_ID_FRONT" or any unknown string gives null.
         */
        fun obtain(string: String): NetworkMediaTags? =
            values().find { it.value == string }
    }
}
