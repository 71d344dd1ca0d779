package com.callenia.ime

/**
 * One-shot handoff of a clipboard item's text to be inserted at the cursor:
 * one side stages the text with [offer], the other claims it with [take].
 */
object ClipInsertBus {
    @Volatile private var pending: String? = null
    @Volatile private var offeredAt: Long = 0L

    /** Stage [text] for the next [take]. */
    fun offer(text: String) {
        pending = text
        offeredAt = System.currentTimeMillis()
    }

    /**
     * Take the staged text, ONLY if it was staged within [maxAgeMillis]
     * (one-shot either way — claimed or stale, it is discarded so it can
     * never leak into a later, unrelated take).
     */
    fun take(maxAgeMillis: Long = 60_000L): String? {
        val t = pending ?: return null
        pending = null
        return if (System.currentTimeMillis() - offeredAt <= maxAgeMillis) t else null
    }
}
