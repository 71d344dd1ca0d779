/*
 * Loads a tab-separated asset into a syllable-to-characters map and answers candidate queries from
 * it. load must run first, or every lookup returns empty. candidates resolves the buffer's longest
 * matching prefix through firstSyllable, then returns up to limit characters.
 */
package com.callenia.ime

import android.content.Context

/**
 * 按最长前缀（最多 6 个字符）匹配拼音音节，返回该音节对应的单字候选。
 * 词库读取自 assets/pinyin_dict.tsv。
 */
class PinyinEngine(private val context: Context) {

    private val dictionary = linkedMapOf<String, List<String>>()

    fun load() {
        // Later calls are ignored once any entry has loaded.
        if (dictionary.isNotEmpty()) return
        context.assets.open("pinyin_dict.tsv").bufferedReader().useLines { lines ->
            for (line in lines) {
                val tab = line.indexOf('\t')
                // Skips lines that have no tab or that start with one.
                if (tab <= 0) continue
                val key = line.substring(0, tab).trim()
                val values = line.substring(tab + 1).trim()
                if (key.isNotEmpty() && values.isNotEmpty()) {
                    // Each character of the value becomes a separate candidate. A repeated key
                    // replaces the earlier line's list.
                    dictionary[key] = values.map(Char::toString)
                }
            }
        }
    }

    fun candidates(buffer: CharSequence, limit: Int = 200): List<String> {
        if (buffer.isEmpty()) return emptyList()
        val syllable = firstSyllable(buffer) ?: return emptyList()
        return dictionary[syllable].orEmpty().take(limit)
    }

    fun firstSyllable(buffer: CharSequence): String? {
        // For example, "zhangsan" tries "zhangs", then "zhang", and stops at the first key
        // present.
        for (end in minOf(buffer.length, MAX_SYLLABLE_LENGTH) downTo 1) {
            val key = buffer.subSequence(0, end).toString()
            if (dictionary.containsKey(key)) return key
        }
        return null
    }

    val syllableCount: Int get() = dictionary.size

    companion object {
        private const val MAX_SYLLABLE_LENGTH = 6
    }
}
