/*
 * Turns a failed folder upload into an upload error reported through returnFailure.
 */
package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.network.manager.NetworkManager.Companion.returnFailure
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors

internal object FolderUploadFailureCallback : (String?, Int?) -> Unit {
    /**
     * The code and message are forwarded unchanged, and either may be null.
     */
    override fun invoke(error: String?, code: Int?) = returnFailure(OzApiRequestErrors.UPLOAD_ERROR, code, error)
}
