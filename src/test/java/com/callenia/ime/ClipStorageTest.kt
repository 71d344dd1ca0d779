package com.callenia.ime

import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClipStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        ClipStorage.append(context, "Alpha", at("2026-12-14 09:00:00"))
        ClipStorage.append(context, "line one\nline two", at("2026-12-14 09:05:00"))
        ClipStorage.append(context, "beta ALPHA", at("2026-12-15 08:00:00"))
    }

    @Test
    fun daysAreReadBackInOrderWithTheirStamps() {
        assertEquals(
            listOf(
                ClipEntry("Alpha", at("2026-12-14 09:00:00"), "20261214"),
                ClipEntry("line one\nline two", at("2026-12-14 09:05:00"), "20261214"),
            ),
            ClipStorage.readDay(context, "20261214"),
        )
        assertEquals(listOf("20261215", "20261214"), ClipStorage.listDays(context))
        assertEquals(listOf("beta ALPHA"), ClipStorage.loadRecent(context, 1).map { it.text })
        assertEquals(
            listOf("beta ALPHA", "line one\nline two", "Alpha"),
            ClipStorage.loadRecent(context).map { it.text },
        )
    }

    @Test
    fun searchIgnoresCaseAcrossDaysAndBlankFindsNothing() {
        assertEquals(listOf("beta ALPHA", "Alpha"), ClipStorage.search(context, " alpha ").map { it.text })
        assertEquals(emptyList<ClipEntry>(), ClipStorage.search(context, "  "))
    }

    @Test
    fun parseSkipsBlankBlocksAndKeepsUnstampedText() {
        val content = "\n\n******* 2026-12-14 09:00:00 *******\nlast words\n\n"
        assertEquals(listOf(ClipEntry("last words", 0L, "d")), ClipStorage.parse("d", content))
    }
}
