/*
 * Unchecked IllegalStateException whose fixed message asks the caller to log in first.
 */
package com.zenmebex.liveness.sdk.core.exceptions

class TokenException : IllegalStateException("Token is null. Please execute login and receive token")
