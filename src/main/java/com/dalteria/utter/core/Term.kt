package com.dalteria.utter.core

/**
 * One entry in the personal dictionary.
 *
 * @property term       The word as it should be rendered.
 * @property soundsLike Optional phonetic respelling: what the user actually
 *                      says, when that differs from [term]. Empty when
 *                      irrelevant.
 * @property learned    True when the entry was derived automatically rather
 *                      than typed by the user.
 * @property addedAt    Epoch millis.
 *
 * Equality is structural.
 */
data class Term(
    val term: String,
    val soundsLike: String = "",
    val learned: Boolean = false,
    val addedAt: Long = nowMillis(),
)
