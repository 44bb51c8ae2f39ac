/*
 * Reports a failed folder upload by passing its error text and code to
 * NetworkManager.returnFailure as UPLOAD_ERROR.
 */
package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors

internal class FolderUploadFailure : (String?, Int?) -> Unit {
    override fun invoke(error: String?, code: Int?) {
        NetworkManager.returnFailure(OzApiRequestErrors.UPLOAD_ERROR, code, error)
    }
}
