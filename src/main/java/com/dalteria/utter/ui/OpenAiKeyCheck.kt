package com.dalteria.utter.ui

import com.dalteria.utter.core.OpenAiClient
import com.dalteria.utter.core.Settings

/**
 * Network worker for the key test: builds an OpenAI client from the settings
 * and reports what the provider said. The caller runs it on Dispatchers.IO,
 * off the main thread.
 */
fun checkOpenAiKey(settings: Settings): String? =
    OpenAiClient(settings.openAiSetup()).check()
