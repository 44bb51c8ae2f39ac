/*
 * Serializes to JSON as credentials holding email and password, all nullable.
 */
package com.zenmebex.liveness.sdk.api.model

/**
 * Authentication request
 */
data class AuthRequest(
    val credentials: Credentials?
) {
    data class Credentials(
        val email: String?,
        val password: String?
    )
}
