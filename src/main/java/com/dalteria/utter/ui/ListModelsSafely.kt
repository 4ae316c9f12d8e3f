package com.dalteria.utter.ui

import com.dalteria.utter.core.OpenAiClient
import com.dalteria.utter.core.OpenAiSetup

/**
 * Network worker for fetching the model list, off the main thread. Never
 * throws; failures come back in the result.
 */
fun listModelsSafely(setup: OpenAiSetup): Result<List<String>> = runCatching {
    // Lists models from the chat endpoint, using its base and key.
    OpenAiClient(setup).listModels(setup.chatBase, setup.chatKey)
}
