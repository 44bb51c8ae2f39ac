/*
 * Carries a liveness check outcome as nullable fields: result code, error code with details,
 * folder id and optional type.
 */
package com.zenmebex.liveness.sdk.actions.model

import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.ResultCode

data class LivenessCheckResult(
    val resultCode: ResultCode?,
    val errorCode: OzApiRequestErrors?,
    val errorDetails: String?,
    val folderId: String?,
    val type: String? = null
)
