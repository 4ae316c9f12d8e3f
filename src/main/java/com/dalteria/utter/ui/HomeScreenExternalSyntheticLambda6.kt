package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the state and callbacks that invokeHomeScreenAction needs, so the call can be handed
 * out as a no-argument callback.
 */
class HomeScreenExternalSyntheticLambda6(val state: MutableState<*>, val app: UtterApp, val callback: Function1<*, *>, val scope: CoroutineScope, val keyState: MutableState<String>, val savedState: MutableState<Boolean>, val problemState: MutableState<String>, val showState: MutableState<Boolean>) : Function0<Any?> {
    override fun invoke(): Any { return invokeHomeScreenAction(this.state, this.app, this.callback, this.scope, this.keyState, this.savedState, this.problemState, this.showState) }
}
