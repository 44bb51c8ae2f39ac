package com.zenmebex.liveness.sdk.core

/**
 * Result codes of the liveness check.
 */
object OzLivenessResultCode {
    /**
     * Liveness completed without any errors.
     */
    const val SUCCESS = -1

    /**
     * Liveness failed with internal errors.
     */
    const val ERROR = 3

    /**
     * The number of attempts has been exceeded.
     */
    const val ATTEMPTS_EXHAUSTED_ERROR = 4

    /**
     * Video recording failed.
     */
    const val VIDEO_RECORD_ERROR = 5

    /**
     * The action is not defined.
     */
    const val NO_ACTIONS_ERROR = 6

    /**
     * The user has forced closing the liveness screen before completion.
     */
    const val FORCE_CLOSED = 7
}
