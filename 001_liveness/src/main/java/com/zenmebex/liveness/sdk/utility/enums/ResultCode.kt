/*
 * Assigns each SDK outcome an integer code, as used for an Activity result.
 */
package com.zenmebex.liveness.sdk.utility.enums

import android.app.Activity

enum class ResultCode(val value: Int) {
    /**
     * RESULT_OK is -1, so it stays apart from the custom codes 2 to 12 and 100.
     */
    SUCCESS(Activity.RESULT_OK),
    DECLINED(2),
    ATTEMPTS_EXHAUSTED(3),
    DOCUMENT_READER_INIT_FAILED(4),
    DOCUMENT_READER_CANCELED(5),
    DOCUMENT_READER_SCAN_FAILED(6),
    DOCUMENT_READER_SCAN_NO_DATA(7),
    DOCUMENT_READER_SCAN_COMPLETED(8),
    ERROR(9),
    VIDEO_RECORD_ERROR(10),
    NO_ACTIONS_ERROR(11),
    DOCUMENT_READER_LICENSE_EXHAUSTED(12),
    UNKNOWN_ERROR(100);
}
