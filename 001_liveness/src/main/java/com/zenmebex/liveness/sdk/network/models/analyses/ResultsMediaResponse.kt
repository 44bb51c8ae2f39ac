/*
 * An immutable holder for one association record: one Int that is never null, plus three nullable
 * Strings.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class ResultsMediaResponse (
    val media_association_id: Int,
    val analyse_id: String?,
    val media_association_type: String?,
    val source_image_id: String?
)
