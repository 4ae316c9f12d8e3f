package com.dalteria.utter.core

/** Carries a specific error message from phone speech recognition. */
class PhoneSpeechException(message: String) : Exception(message)
