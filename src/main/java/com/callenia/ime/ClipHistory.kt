package com.callenia.ime

/**
 * Process-scoped, in-memory clipboard history (RAM only — never touches disk).
 *
 * Writers and readers in the same process share this singleton. Restarting
 * the process empties it. Persistent per-day history lives in [ClipStorage].
 */
object ClipHistory {
    /** Hard cap on retained entries; oldest are dropped first. */
    private const val MAX_SIZE = 60

    /**
     * Newest-first list. Guarded by synchronized methods, since writers and
     * readers may run on different threads.
     */
    private val entries = ArrayDeque<ClipEntry>()

    // === Paste-immunity =================================================
    // When the app itself writes to the system clipboard, the write site
    // calls [suppress] with the exact text; the next clipboard change whose
    // text EXACTLY equals [suppressedText] (within [SUPPRESS_WINDOW_MS]) is
    // treated as "our own paste" and skipped. Any other change lets the flag
    // expire and is saved normally.
    private const val SUPPRESS_WINDOW_MS = 3000L
    private var suppressedText: String? = null
    private var suppressedAt = 0L

    /** Mark [text] as the next clipboard change to skip (our own paste). */
    @Synchronized
    fun suppress(text: String) {
        suppressedText = text
        suppressedAt = System.currentTimeMillis()
    }

    /** True if this clipboard change should NOT be saved (our own paste). */
    @Synchronized
    fun isSuppressed(text: String): Boolean {
        val s = suppressedText ?: return false
        val fresh = System.currentTimeMillis() - suppressedAt < SUPPRESS_WINDOW_MS
        return if (fresh && s == text) {
            suppressedText = null // one-shot
            true
        } else {
            if (!fresh) suppressedText = null // expired; drop
            false
        }
    }

    @Synchronized fun add(entry: ClipEntry) {
        entries.addFirst(entry)
        while (entries.size > MAX_SIZE) entries.removeLast()
    }

    @Synchronized fun snapshot(): List<ClipEntry> = entries.toList()

    @Synchronized fun last(): ClipEntry? = entries.firstOrNull()

    @Synchronized fun clear() = entries.clear()
}
