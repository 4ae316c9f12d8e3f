package com.dalteria.utter.core

import kotlin.jvm.internal.Ref

/**
 * Publish the phone's read-back transcript and mark the phone read as done.
 */
internal fun storePhoneText(s: String, phoneDone: Ref.BooleanRef, phoneText: Ref.ObjectRef<String?>) { phoneDone.element = true; phoneText.element = s }
