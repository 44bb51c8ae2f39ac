/*
 * Holds one nullable property string, used as Media's meta_data.
 */
package com.zenmebex.liveness.sdk.api.model

/**
 * Its JSON key is just "property", with no SerializedName.
 */
@Suppress("unused")
data class MetaData(val property: String?)
