package com.dalteria.utter.core

/** A synced field value with the moment it last changed. */
data class Stamped(val value: String, val at: Long)
