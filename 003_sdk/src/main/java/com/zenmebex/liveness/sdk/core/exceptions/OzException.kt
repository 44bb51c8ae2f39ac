package com.zenmebex.liveness.sdk.core.exceptions

class OzException(
    override val message: String? = null,
    override val cause: Throwable? = null,
    val apiErrorCode: Int? = null,
    val request: String? = null,
    val type: Type? = null
) : Exception(message, cause) {

    /**
     * Takes the wrapped exception's message and keeps it as the cause; code, request and type stay
     * null.
     */
    constructor(exception: Exception) : this(exception.message, exception)

    enum class Type { DEVICE, FORMAT, API }

    // The generated no-argument overload also serves as Object.toString().
    @JvmOverloads
    fun toString(includeType: Boolean = false): String {
        return buildString {
            if (includeType && type != null) {
                append(type.name)
                append("\n\n")
            }
            if (request != null) {
                append(request)
                append("\n\n")
            }
            if (apiErrorCode != null) {
                append("error code $apiErrorCode")
                append("\n")
            }
            (message ?: cause?.message)?.let {
                append(it)
                append("\n")
            }
        }
    }
}
