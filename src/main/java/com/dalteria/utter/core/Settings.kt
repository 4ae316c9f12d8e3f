package com.dalteria.utter.core

internal fun shortLanguageName(value: String): String =
    if (value.isEmpty()) "As I speak" else value.substringBefore(" (")
