/*
 * Carries an email and password pair, either of which may be null.
 */
package com.zenmebex.liveness.sdk.network.models.auth

data class CredentialsRequest(
    val email: String?,
    val password: String?
)
