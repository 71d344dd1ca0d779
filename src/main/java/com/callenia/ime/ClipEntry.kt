package com.callenia.ime

/** One saved clipboard entry: its text, when it was stamped, and its day. */
data class ClipEntry(val text: String, val timeMillis: Long, val day: String)
