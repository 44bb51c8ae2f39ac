/*
 * Nested Gson model built from a type string, folder metadata carrying device details, and media
 * tags mapped from string keys to string lists. Every field defaults to null, so callers can build
 * it with any subset.
 */
package com.zenmebex.liveness.sdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * The keys "folder:meta_data" and "media:tags" keep their colons as literal JSON key text.
 */
data class Payload(
    @SerializedName("type")
    val type: String? = null,

    @SerializedName("folder:meta_data")
    val metaData: MetaData? = null,

    @SerializedName("media:tags")
    val mediaTags: Map<String, List<String>>? = null
) {

    /**
     * Nested MetaData shadows the top-level MetaData, so Payload.metaData uses this class.
     */
    data class MetaData(
        @SerializedName("phone_info")
        val phoneInfo: PhoneInfo? = null
    ) {

        /**
         * versionAndroidSDK maps to "version_sdk", while the liveness SDK version has its own key.
         */
        data class PhoneInfo(
            @SerializedName("manufacturer")
            val manufacturer: String? = null,

            @SerializedName("device")
            val device: String? = null,

            @SerializedName("model")
            val model: String? = null,

            @SerializedName("build_number")
            val buildNumber: String? = null,

            @SerializedName("version_liveness_sdk")
            val versionLivenessSDK: String? = null,

            @SerializedName("version_sdk")
            val versionAndroidSDK: String? = null,
        )
    }
}
