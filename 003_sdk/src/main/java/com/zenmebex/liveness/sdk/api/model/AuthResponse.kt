/*
 * Gson fills this from a JSON reply, mapping snake_case keys such as access_token and expire_date
 * onto camelCase properties, with account details nested in User.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Authentication response
 */
data class AuthResponse(
    @SerializedName("session_id") val sessionId: Int,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expire_token") val expireToken: String?,
    @SerializedName("expire_date") val expireDate: Int?,
    @SerializedName("user") val user: User?
) {
    /**
     * Only userId is non-nullable here; every other field, including the isAdmin and isService
     * flags, may be null when absent.
     */
    data class User(
        @SerializedName("user_id") val userId: String,
        @SerializedName("user_type") val userType: String?,
        @SerializedName("first_name") val firstName: String?,
        @SerializedName("last_name") val lastName: String?,
        @SerializedName("middle_name") val middleName: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("company_id") val companyId: String?,
        @SerializedName("is_admin") val isAdmin: Boolean?,
        @SerializedName("is_service") val isService: Boolean?
    )
}
