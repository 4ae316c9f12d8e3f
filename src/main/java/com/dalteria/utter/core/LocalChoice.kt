package com.dalteria.utter.core

/** The picker's recommendation: the model, how well it fits, and the plain reason. */
data class LocalChoice(
    val model: LocalModel,
    val fit: LocalFit,
    val why: String,
)
