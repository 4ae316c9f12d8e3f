package com.dalteria.utter.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalteria.utter.UtterApp

@Composable
internal fun LazyItemScope.SnippetsItemContent(app: UtterApp) {
    SnippetsCard(app)
}
