package com.dalteria.utter.core

/**
 * One file of a model, with its size and SHA-256 (empty by default).
 */
data class LocalModelFile(val name: String, val bytes: Long, val sha256: String = "")
