package com.dalteria.utter.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.dalteria.utter.R
import com.dalteria.utter.core.Snippet

@Composable
internal fun SnippetRemoveIcon(snippet: Snippet) {
    // Naming the trigger lets screen readers tell each snippet's remove icon apart.
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = "Remove ${snippet.trigger}",
    )
}
