package com.dalteria.utter.core

/**
 * Apply the better outcome to [e]: update its transcript, cost, model and tier; all other
 * fields stay as they are.
 */
internal fun applyBetterOutcome(controller: DictationController, e: HistoryEntry, better: DictationController.Outcome) {
    // Latency, problem and saved-audio fields keep their old values.
    controller.history.update(e.copy(
        text = better.text,
        costUsd = better.costUsd,
        model = better.model,
        tier = better.tier,
    ))
}
