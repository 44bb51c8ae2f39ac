package com.zenmebex.liveness.sdk.core.exceptions

class OzException(
    override val message: String? = null,
    override val cause: Throwable? = null,
    val apiErrorCode: Int? = null,
    val request: String? = null,
    val type: Type? = null
) : Exception(message, cause) {

    /**
     * Takes the wrapped exception's message and keeps it as the cause; code and request stay null,
     * and type unless it is given.
     */
    constructor(exception: Exception, type: Type? = null) : this(exception.message, exception, type = type)

    enum class Type { DEVICE, FORMAT, API }

    // The no-argument form serves as Object.toString().
    override fun toString() = toString(false)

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
