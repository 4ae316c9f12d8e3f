package com.dalteria.utter.ui

import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.GeminiClient
import kotlinx.coroutines.CoroutineScope

// Block that checks the key against the selected model and yields the error text, if any.
internal fun checkApiKeyError(key: String, base: String, app: UtterApp): suspend CoroutineScope.() -> String? = {
    GeminiClient(key, base).checkKey(app.settings.modelId)
}
