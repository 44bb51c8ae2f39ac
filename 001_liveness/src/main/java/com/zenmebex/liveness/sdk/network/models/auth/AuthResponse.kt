/*
 * Holds an authentication result: only session_id is non-nullable, while the token, expiry and
 * user fields may be null.
 */
package com.zenmebex.liveness.sdk.network.models.auth

data class AuthResponse(
    val session_id: Int,
    val user_id: String?,
    val access_token: String?,
    val expire_token: String?,
    val expire_date: Int?,
    val user: UserResponse?
)
