package com.callenia.ime

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date-partitioned clipboard-history persistence in the public Download
 * folder (API 29+: through MediaStore; older: direct file access, which needs
 * `WRITE_EXTERNAL_STORAGE`, see [hasLegacyWritePermission]).
 *
 * Layout: one `.txt` file per day. Every copy event appends one block of the
 * form
 *
 *     <copied text>
 *     ******* yyyy-MM-dd HH:mm:ss *******
 *
 * [append] runs on a copy event; [loadRecent], [listDays], [readDay], and
 * [search] only scan what is already on disk.
 *
 * All functions are synchronous — call off the main thread.
 */
object ClipStorage {
    const val FOLDER_NAME = "ImeClipboard"
    const val RELATIVE_PATH = "Download/$FOLDER_NAME/"

    private const val MIME_TYPE = "text/plain"
    private const val SEPARATOR_PATTERN = """\*{7} (\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}) \*{7}"""
    // Matches a stamp line; group 1 is the stamp.
    private val stampLineRegex = Regex(SEPARATOR_PATTERN)

    /** Day tag for a timestamp (also the .txt filename stem). */
    fun dayString(time: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(time))

    fun stampString(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

    /**
     * Build the exact text block to append for one copy event: the text on
     * its own lines followed by the stamp line. Pure (no Android, no I/O).
     */
    fun buildBlock(text: String, time: Long): String {
        val sb = StringBuilder(text)
        if (!text.endsWith("\n")) sb.append('\n')
        sb.append("******* ").append(stampString(time)).append(" *******\n")
        return sb.toString()
    }

    /**
     * Append one block of [text] to the file for [time]'s day (defaults to
     * now), creating the file on first use. Never throws: a missing
     * permission or a storage error simply drops this one write.
     */
    fun append(context: Context, text: String, time: Long = System.currentTimeMillis()) {
        val day = dayString(time)
        val block = buildBlock(text, time)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appendMediaStore(context, day, block)
        } else {
            appendLegacy(context, day, block)
        }
    }

    // === Storage backend =================================================

    private fun appendMediaStore(context: Context, day: String, block: String) {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val name = "$day.txt"
        try {
            val existing = findUri(context, name)
            if (existing != null) {
                // Read the current content, then rewrite it with the new block appended.
                val old = resolver.openInputStream(existing)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                resolver.openOutputStream(existing, "wt")
                    ?.bufferedWriter(Charsets.UTF_8)?.use { it.write(old + block) }
                return
            }
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, MIME_TYPE)
                put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_PATH)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, values) ?: return
            resolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)
                ?.use { it.write(block) }
            val publish = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, publish, null, null)
        } catch (e: Exception) {
            // Storage refused — drop this write rather than crash.
        }
    }

    private fun appendLegacy(context: Context, day: String, block: String) {
        if (!hasLegacyWritePermission(context)) return
        try {
            val dir = legacyDir()
            if (!dir.exists()) dir.mkdirs()
            File(dir, "$day.txt").appendText(block, Charsets.UTF_8)
        } catch (e: Exception) {
            // Write failed — drop this one write.
        }
    }

    /**
     * Whether legacy file writes are allowed: always true on API 29+,
     * otherwise whether `WRITE_EXTERNAL_STORAGE` is granted.
     */
    fun hasLegacyWritePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

    private fun legacyDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME)

    /** Resolve the MediaStore entry for [name] in our folder, or null. */
    private fun findUri(context: Context, name: String): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val projection = arrayOf(MediaStore.Downloads._ID)
        val selection = "${MediaStore.Downloads.RELATIVE_PATH}=? AND " +
                "${MediaStore.Downloads.DISPLAY_NAME}=?"
        return try {
            context.contentResolver.query(
                collection, projection, selection, arrayOf(RELATIVE_PATH, name), null
            )?.use { c ->
                if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // === Load / parse ====================================================

    /** All entries saved for one [day], in file order. */
    fun readDay(context: Context, day: String): List<ClipEntry> {
        val raw: String? = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File(legacyDir(), "$day.txt").let { if (it.exists()) it.readText(Charsets.UTF_8) else null }
            } else {
                val uri = findUri(context, "$day.txt") ?: return emptyList()
                context.contentResolver.openInputStream(uri)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }
        } catch (e: Exception) {
            null
        }
        return parse(day, raw ?: "")
    }

    /**
     * Split a day's file content back into entries. A stamp line (see
     * [stampLineRegex]) closes a block; the block's text is the non-stamp content
     * above it. Blank blocks are skipped.
     */
    fun parse(day: String, content: String): List<ClipEntry> {
        val entries = mutableListOf<ClipEntry>()
        if (content.isBlank()) return entries
        val block = StringBuilder()
        for (line in content.split('\n')) {
            val match = stampLineRegex.matchEntire(line.trimEnd())
            if (match != null) {
                val text = block.toString().trimEnd('\n')
                if (text.isNotBlank()) {
                    entries.add(ClipEntry(text, parseStamp(match.groupValues[1]), day))
                }
                block.setLength(0)
            } else {
                block.append(line).append('\n')
            }
        }
        // Content with no closing stamp line — surface it rather than silently
        // drop it, with no timestamp to offer.
        val leftover = block.toString().trimEnd('\n')
        if (leftover.isNotBlank()) entries.add(ClipEntry(leftover, 0L, day))
        return entries
    }

    private fun parseStamp(stamp: String): Long = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp)?.time ?: 0L
    } catch (e: Exception) {
        0L
    }

    /** Available day files, newest first. */
    fun listDays(context: Context): List<String> {
        val days = HashSet<String>()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                legacyDir().listFiles()?.forEach { f ->
                    val n = f.name
                    if (f.isFile && n.length == 12 && n.endsWith(".txt")) {
                        days.add(n.substring(0, 8))
                    }
                }
            } else {
                val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val projection = arrayOf(MediaStore.Downloads.DISPLAY_NAME)
                val selection = "${MediaStore.Downloads.RELATIVE_PATH}=?"
                context.contentResolver.query(collection, projection, selection, arrayOf(RELATIVE_PATH), null)
                    ?.use { c ->
                        while (c.moveToNext()) {
                            val n = c.getString(0) ?: continue
                            if (n.length == 12 && n.endsWith(".txt")) days.add(n.substring(0, 8))
                        }
                    }
            }
        } catch (e: Exception) {
            // Scan failed — return whatever was collected so far.
        }
        return days.sortedDescending()
    }

    /** Entries across the newest up-to-[maxDays] saved days, newest first. */
    fun loadRecent(context: Context, maxDays: Int = 7): List<ClipEntry> {
        val out = mutableListOf<ClipEntry>()
        for (day in listDays(context).take(maxDays)) out.addAll(readDay(context, day))
        return out.sortedByDescending { it.timeMillis }
    }

    /** Case-insensitive substring search across every saved day, newest first. */
    fun search(context: Context, query: String): List<ClipEntry> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val out = mutableListOf<ClipEntry>()
        for (day in listDays(context)) {
            for (e in readDay(context, day)) {
                if (e.text.contains(q, ignoreCase = true)) out.add(e)
            }
        }
        return out.sortedByDescending { it.timeMillis }
    }

}
