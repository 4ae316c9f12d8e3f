package com.dalteria.utter.core

/**
 * The flags are independent: tryOtherModel may be set without retryable. A retryAfterMs of 0 means
 * no provider wait is known.
 */
open class GeminiException(
    message: String,
    /** Worth a retry. */
    val retryable: Boolean,
    /** Worth retrying with another model. */
    val tryOtherModel: Boolean = false,
    val httpCode: Int = 0,
    /** The API key can't authenticate. */
    val badKey: Boolean = false,
    /** Provider-specified wait before retrying, if known. */
    val retryAfterMs: Long = 0,
    /** The rate limit comes from the free tier. */
    val freeTier: Boolean = false,
    /** The rate limit is a daily quota. */
    val perDay: Boolean = false,
) : Exception(message) {
    /** The message mentions a service tier or priority processing (case-insensitive). */
    val mentionsTier get() = message.orEmpty().let { it.contains("tier", true) || it.contains("priority", true) }
}
