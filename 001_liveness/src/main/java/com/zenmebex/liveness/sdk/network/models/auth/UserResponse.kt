/*
 * Describes a user's profile and admin or service flags: user_id is required, and every other
 * field may be null.
 */
package com.zenmebex.liveness.sdk.network.models.auth

data class UserResponse(
    val user_id: String,
    val user_type: String?,
    val first_name: String?,
    val last_name: String?,
    val middle_name: String?,
    val email: String?,
    val company_id: String?,
    val is_admin: Boolean?,
    val is_service: Boolean?
)
