package com.callenia.ime

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ClipboardActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun open(tab: String?): ClipboardActivity {
        val intent = Intent(context, ClipboardActivity::class.java)
        if (tab != null) intent.putExtra(ClipboardActivity.EXTRA_TAB, tab)
        return Robolectric.buildActivity(ClipboardActivity::class.java, intent).setup().get()
    }

    private fun saveTwo() {
        ClipStorage.append(context, "Hello world", at("2026-12-14 09:00:00"))
        ClipStorage.append(context, "second", at("2026-12-14 09:05:00"))
    }

    @Test
    fun tabExtraShowsItsPageAndItsEmptyText() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val pages = listOf(R.id.recentPage, R.id.searchPage, R.id.calendarPage)
        listOf(
            Triple(null, R.id.recentList, "暂无记录，复制或剪切文字后会自动出现在这里"),
            Triple("search", R.id.searchList, "输入关键词，搜索所有已保存的复制记录"),
            Triple("calendar", R.id.calendarList, "$today 没有复制记录"),
        ).forEachIndexed { shown, (tab, list, empty) ->
            val activity = open(tab)
            val visible = pages.map { activity.findViewById<View>(it).visibility == View.VISIBLE }
            assertEquals(pages.indices.map { it == shown }, visible)
            waitUntil { texts(activity.findViewById(list)) == listOf(empty) }
        }
    }

    @Test
    fun recentPageListsEntriesNewestFirstWithStamps() {
        saveTwo()
        val activity = open(null)
        waitUntil {
            texts(activity.findViewById(R.id.recentList)) ==
                listOf("second", "2026-12-14 09:05:00", "Hello world", "2026-12-14 09:00:00")
        }
    }

    @Test
    fun searchPageListsMatchesOfTheTypedQuery() {
        saveTwo()
        val activity = open(ClipboardActivity.TAB_SEARCH)
        val input = activity.findViewById<EditText>(R.id.searchInput)
        val list = activity.findViewById<View>(R.id.searchList)
        input.setText("HELLO")
        waitUntil { texts(list) == listOf("Hello world", "2026-12-14 09:00:00") }
        input.setText("nothing")
        waitUntil { texts(list) == listOf("没有找到包含「nothing」的记录") }
    }

    @Test
    fun calendarPageListsThePickedDay() {
        saveTwo()
        val activity = open(ClipboardActivity.TAB_CALENDAR)
        val calendar = activity.findViewById<CalendarView>(R.id.calendarView)
        val list = activity.findViewById<View>(R.id.calendarList)
        // Calls the listener that CalendarView calls when a day is tapped (month is 0-based).
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        val listener = delegate.javaClass.getDeclaredField("mOnDateChangeListener")
            .apply { isAccessible = true }.get(delegate) as CalendarView.OnDateChangeListener
        listener.onSelectedDayChange(calendar, 2026, 11, 14)
        waitUntil { texts(list) == listOf("second", "2026-12-14", "Hello world", "2026-12-14") }
        listener.onSelectedDayChange(calendar, 2026, 11, 13)
        waitUntil { texts(list) == listOf("2026-12-13 没有复制记录") }
    }
}
