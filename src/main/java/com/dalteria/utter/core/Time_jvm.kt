package com.dalteria.utter.core

/** Epoch millis from the system clock. */
internal actual fun nowMillis(): Long = System.currentTimeMillis()
