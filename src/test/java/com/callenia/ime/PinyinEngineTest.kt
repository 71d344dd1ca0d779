package com.callenia.ime

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {
    /** An engine over [dictionary] in place of the shipped asset. */
    private fun engine(dictionary: String): PinyinEngine {
        val apk = File.createTempFile("dict", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/pinyin_dict.tsv"))
            it.write(dictionary.toByteArray())
        }
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        return PinyinEngine(context).apply { load() }
    }

    @Test
    fun malformedLinesAreSkipped() {
        val engine = engine("ni\t你尼\nno tab here\n\t空\nhao\t好号\n")
        assertEquals(2, engine.syllableCount)
        assertEquals(listOf("你", "尼"), engine.candidates("ni"))
    }

    @Test
    fun theLongestMatchingSyllableWins() {
        val engine = engine("zh\t知\nzhang\t张长\n")
        assertEquals("zhang", engine.firstSyllable("zhangsan"))
        assertEquals("zh", engine.firstSyllable("zhan"))
        assertEquals(emptyList<String>(), engine.candidates("san"))
    }
}
