/*
 * Plain Exception with a fixed message, not an OzException subtype.
 */
package com.zenmebex.liveness.sdk.core.exceptions

class NoNetworkException : Exception("No internet connection")
