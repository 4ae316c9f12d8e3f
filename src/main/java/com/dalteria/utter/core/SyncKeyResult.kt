/*
 * Enumerates five result values: OK, plus four named for particular causes.
 */
package com.dalteria.utter.core

enum class SyncKeyResult {
    OK,

    WRONG_KEY,

    OLD_KEY,

    NOT_LICENSED,

    NETWORK,
}
