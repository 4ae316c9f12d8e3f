/*
 * Four fixed outcomes as an enum, with no data attached.
 */
package com.dalteria.utter.core

enum class ReleaseResult { OK, NOT_FOUND, NOT_ACTIVE, NETWORK }
