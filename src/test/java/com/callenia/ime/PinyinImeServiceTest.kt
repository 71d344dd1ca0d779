package com.callenia.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinyinImeServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val info = EditorInfo()
    private lateinit var ime: PinyinImeService
    private lateinit var field: EditText
    private lateinit var keyboard: View

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        ClipHistory.clear()
        ime = Robolectric.setupService(PinyinImeService::class.java)
        // The settings screen's try-out field, as the user would type in it.
        field = Robolectric.buildActivity(SettingsActivity::class.java).setup().windowFocusChanged(true).get()
            .findViewById(R.id.etTest)
        field.requestFocus()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        keyboard = ime.onCreateInputView()
        ime.onStartInputView(info, false)
    }

    private fun tap(vararg labels: String) = labels.forEach { find(keyboard, it)!!.performClick() }

    private fun candidates() = texts(keyboard.findViewById(R.id.candidate_list))

    @Test
    fun typedPinyinBecomesThePickedCharacters() {
        tap("n", "i", "h", "a", "o")
        assertEquals("nihao", field.text.toString())
        assertEquals(listOf("你", "泥", "尼"), candidates())
        tap("你")
        assertEquals("你hao", field.text.toString())
        assertEquals("好", candidates().first())
        tap("好")
        assertEquals("你好", field.text.toString())
        assertEquals(emptyList<String>(), candidates())
    }

    @Test
    fun spaceEnterAndDeleteActOnTypedLettersFirst() {
        tap("n", "i", "空格", "空格")
        assertEquals("你 ", field.text.toString())
        tap("h", "a", "o", "删除", "回车")
        assertEquals("你 ha", field.text.toString())
        tap("删除", "回车")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("你 h\n", field.text.toString())
    }

    @Test
    fun modeLabelSwitchesToEnglishLetters() {
        val label = keyboard.findViewById<TextView>(R.id.mode_label)
        assertEquals("中", label.text.toString())
        label.performClick()
        tap("h", "i")
        assertEquals("英", label.text.toString())
        assertEquals("hi", field.text.toString())
        assertEquals(emptyList<String>(), candidates())
    }

    @Test
    fun copiesAreKeptInHistoryAndTodaysFileButOwnPasteIsSkipped() {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val copy = { text: String -> clipboard.setPrimaryClip(ClipData.newPlainText("", text)) }
        copy("first")
        ClipHistory.suppress("own paste")
        copy("own paste")
        copy("second")
        assertEquals(listOf("second", "first"), ClipHistory.snapshot().map { it.text })
        val today = ClipStorage.dayString(System.currentTimeMillis())
        waitUntil { ClipStorage.readDay(context, today).map { it.text } == listOf("first", "second") }
    }

    @Test
    fun clipButtonOpensTheManagerAndTheChosenEntryIsTypedOnReturn() {
        ClipStorage.append(context, "saved text", at("2026-12-14 09:00:00"))
        keyboard.findViewById<View>(R.id.clip_button).performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(ClipboardActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val manager = Robolectric.buildActivity(ClipboardActivity::class.java, intent).setup().get()
        val recent = manager.findViewById<View>(R.id.recentList)
        waitUntil { find(recent, "saved text") != null }
        (find(recent, "saved text")!!.parent as View).performClick()
        assertTrue(manager.isFinishing)
        ime.onStartInputView(info, false)
        assertEquals("saved text", field.text.toString())
    }
}
