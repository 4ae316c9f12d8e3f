package com.dalteria.utter.core

/** Epoch millis from the system clock. */
internal fun nowMillis(): Long = System.currentTimeMillis()
