package com.dalteria.utter.core

/** Why sync could not use what it found. */
enum class SyncProblem {
    /**
     * Reasons why sync could not use a blob it found.
     */
    OTHER_KEY,

    DAMAGED,

    TOO_LARGE,
}
