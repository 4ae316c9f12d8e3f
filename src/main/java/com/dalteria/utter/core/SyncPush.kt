/*
 * Lists each way pushing a snapshot can end; because it is sealed, an exhaustive when over it must
 * handle every case.
 */
package com.dalteria.utter.core

/** Outcome of a push. */
sealed interface SyncPush {
    /** stored; [version] is the version the server reports */
    data class Ok(val version: Long) : SyncPush

    /** the server holds a different snapshot */
    data object Conflict : SyncPush

    data object Network : SyncPush
    data object NotActive : SyncPush

    /** blob exceeds the server cap */
    data object TooLarge : SyncPush
}
