package com.dalteria.utter.core

/** The engine a local speech model runs on. */
enum class LocalEngine { PARAKEET, SENSEVOICE, WHISPER, MOONSHINE }
