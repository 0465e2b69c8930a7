package com.torrerio.shared.network

/**
 * Thrown for a response with a failed HTTP status; [body] is the response text as received.
 */
class TorreRioApiException(val status: Int, val body: String) : Exception("HTTP $status: $body")
