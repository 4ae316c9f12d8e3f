package com.dalteria.utter.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.Term

/**
 * Implemented as a Function1 so an instance holding the screen state can serve directly as lazy
 * list content.
 */
class WordsScreenLazyListLambda(
    private val app: UtterApp,
    private val wordState: MutableState<String>,
    private val soundsLikeState: MutableState<String>,
    private val termsState: MutableState<List<Term>>,
    private val extraState: MutableState<List<Term>>,
) : Function1<LazyListScope, Unit> {
    /**
     * Each build forwards the same state objects to wordsScreenItems.
     */
    override fun invoke(scope: LazyListScope) {
        wordsScreenItems(
            app = app,
            wordState = wordState,
            soundsLikeState = soundsLikeState,
            termsState = termsState,
            extraState = extraState,
            scope = scope,
        )
    }
}
