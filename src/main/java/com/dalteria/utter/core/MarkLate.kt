package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/** Set the late flag. */
internal fun markLate(late: Ref.BooleanRef) { late.element = true }
