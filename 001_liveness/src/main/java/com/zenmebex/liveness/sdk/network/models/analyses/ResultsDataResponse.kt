/*
 * Carries two nullable Double fields, so either one can be absent and stay null.
 */
package com.zenmebex.liveness.sdk.network.models.analyses

data class ResultsDataResponse (
    val time_created: Double?,
    val time_updated: Double?
)
