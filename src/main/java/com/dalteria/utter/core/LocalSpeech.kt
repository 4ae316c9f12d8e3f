package com.dalteria.utter.core

/**
 * Engine-native tuning and helpers.
 *
 * Threads for local inference: half the cores, clamped to [1, 8].
 */
fun localThreads(cores: Int): Int = (cores / 2).coerceIn(1, 8)
