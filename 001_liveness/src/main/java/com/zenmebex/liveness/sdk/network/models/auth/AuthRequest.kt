/*
 * Wraps an optional CredentialsRequest as the only field of an authentication request.
 */
package com.zenmebex.liveness.sdk.network.models.auth

data class AuthRequest(
    val credentials: CredentialsRequest?
)
