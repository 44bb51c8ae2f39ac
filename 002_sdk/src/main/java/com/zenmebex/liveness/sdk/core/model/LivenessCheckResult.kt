/*
 * Empty placeholder class; any reference to it fails compilation, redirecting callers to
 * OzAnalysisResult.
 */
package com.zenmebex.liveness.sdk.core.model

@Deprecated("", ReplaceWith("OzAnalysisResult"), level = DeprecationLevel.ERROR)
class LivenessCheckResult
