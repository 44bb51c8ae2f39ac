package com.zenmebex.liveness.sdk.network.manager

import com.zenmebex.liveness.sdk.actions.model.LivenessCheckResult

/**
 * Callback interface for User when sending a request to analyze the video.
 */
interface UploadAndAnalyzeStatusListener {

    /**
     * Invoked on changes of the current status.
     *
     * @param status current status
     */
    fun onStatusChanged(status: String?)

    /**
     * Invoked on successful processing.
     *
     * @param result check results.
     *
     * @param stringInterpretation an optional human-readable interpretation of the result
     */
    fun onSuccess(result: List<LivenessCheckResult>, stringInterpretation: String?)

    /**
     * Invoked when an error occurred during uploading/processing
     *
     * @param result check results
     *
     * @param errorMessage error description
     *
     */
    fun onError(result: List<LivenessCheckResult>, errorMessage: String)
}
