package com.dalteria.utter.core

/** How well a model fits: recommended, or merely works. */
enum class LocalFit { RECOMMENDED, WORKS }
