/*
 * Shows saved clipboard entries on three switchable pages (recent, search and a calendar day) and
 * hands the tapped text to ClipInsertBus before closing. setTab is the single switching path: it
 * toggles page visibility, restyles the three tab labels and starts that page's load. Every
 * ClipStorage read runs on one background executor, and the results are posted to the main-thread
 * handler, where render rebuilds the target list. Search typing is debounced through one pending
 * Runnable, which onDestroy cancels along with the executor.
 */
package com.callenia.ime

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * 剪切板管理。三页：最近 / 搜索（超过一周的记录只能通过搜索找到）/ 日历。
 * 点选任一记录会把它暂存到 [ClipInsertBus]，返回输入法后自动上屏。
 */
class ClipboardActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra that picks the opening page; a missing or unrecognised value falls back to
         * the recent page.
         */
        const val EXTRA_TAB = "tab"
        const val TAB_RECENT = "recent"
        const val TAB_SEARCH = "search"
        const val TAB_CALENDAR = "calendar"
        private const val REQUEST_STORAGE = 41
    }

    private lateinit var tabRecent: TextView
    private lateinit var tabSearch: TextView
    private lateinit var tabCalendar: TextView
    private lateinit var recentPage: View
    private lateinit var searchPage: View
    private lateinit var calendarPage: View
    private lateinit var recentList: LinearLayout
    private lateinit var searchList: LinearLayout
    private lateinit var calendarList: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var calendarView: CalendarView

    /**
     * A single thread runs the storage reads one at a time, in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the most recently scheduled search task, so a newer keystroke can cancel it before it
     * runs.
     */
    private var pendingSearch: Runnable? = null
    private var currentTab = TAB_RECENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard)

        tabRecent = findViewById(R.id.tabRecent)
        tabSearch = findViewById(R.id.tabSearch)
        tabCalendar = findViewById(R.id.tabCalendar)
        recentPage = findViewById(R.id.recentPage)
        searchPage = findViewById(R.id.searchPage)
        calendarPage = findViewById(R.id.calendarPage)
        recentList = findViewById(R.id.recentList)
        searchList = findViewById(R.id.searchList)
        calendarList = findViewById(R.id.calendarList)
        searchInput = findViewById(R.id.searchInput)
        calendarView = findViewById(R.id.calendarView)

        tabRecent.setOnClickListener { setTab(TAB_RECENT) }
        tabSearch.setOnClickListener { setTab(TAB_SEARCH) }
        tabCalendar.setOnClickListener { setTab(TAB_CALENDAR) }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit reschedules the search, so a query only runs once typing has paused for
            // the debounce delay.
            override fun afterTextChanged(s: Editable?) = scheduleSearch()
        })

        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val day = String.format("%04d%02d%02d", year, month + 1, dayOfMonth)
            loadDay(day)
        }

        // This runs before the first setTab, so on older devices the permission prompt is raised
        // as the screen opens.
        requestLegacyStoragePermissionIfNeeded()

        when (intent.getStringExtra(EXTRA_TAB)) {
            TAB_SEARCH -> setTab(TAB_SEARCH)
            TAB_CALENDAR -> setTab(TAB_CALENDAR)
            else -> setTab(TAB_RECENT)
        }
    }

    override fun onDestroy() {
        // Cancels a debounce task that has not fired yet. shutdownNow also interrupts any read in
        // progress and drops queued ones.
        pendingSearch?.let { main.removeCallbacks(it) }
        io.shutdownNow()
        super.onDestroy()
    }

    private fun requestLegacyStoragePermissionIfNeeded() {
        // From Android Q onward, no runtime request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
        }
    }

    private fun setTab(tab: String) {
        currentTab = tab
        recentPage.visibility = if (tab == TAB_RECENT) View.VISIBLE else View.GONE
        searchPage.visibility = if (tab == TAB_SEARCH) View.VISIBLE else View.GONE
        calendarPage.visibility = if (tab == TAB_CALENDAR) View.VISIBLE else View.GONE
        styleTab(tabRecent, tab == TAB_RECENT)
        styleTab(tabSearch, tab == TAB_SEARCH)
        styleTab(tabCalendar, tab == TAB_CALENDAR)
        // Each switch reloads from storage, so returning to a tab shows fresh data.
        when (tab) {
            TAB_RECENT -> loadRecent()
            TAB_SEARCH -> {
                searchInput.requestFocus()
                getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
                scheduleSearch()
            }
            // Uses the device's current date from currentCalendarDay rather than reading the date
            // from calendarView.
            TAB_CALENDAR -> loadDay(currentCalendarDay())
        }
    }

    private fun styleTab(view: TextView, selected: Boolean) {
        view.setTextColor(if (selected) 0xFF1F6F5C.toInt() else 0xFF7A7A7A.toInt())
        view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun loadRecent() {
        io.execute {
            val entries = ClipStorage.loadRecent(this, 7)
            main.post { render(recentList, entries, "暂无记录，复制或剪切文字后会自动出现在这里", showTimestamp = true) }
        }
    }

    private fun scheduleSearch() {
        // Only the latest task survives: the previous one is removed before the new one is posted
        // with a 250 ms delay.
        pendingSearch?.let { main.removeCallbacks(it) }
        val task = Runnable {
            val query = searchInput.text?.toString() ?: ""
            // A blank query shows the hint text on the main thread right away and never touches
            // storage.
            if (query.isBlank()) {
                render(searchList, emptyList(), "输入关键词，搜索所有已保存的复制记录", showTimestamp = false)
                return@Runnable
            }
            io.execute {
                val entries = ClipStorage.search(this, query)
                main.post {
                    // Drops stale results. For example, results for "ab" that arrive after the
                    // user has typed "abc" are ignored, because the trimmed texts differ.
                    if (searchInput.text?.toString()?.trim() == query.trim()) {
                        render(searchList, entries, "没有找到包含「$query」的记录", showTimestamp = true)
                    }
                }
            }
        }
        pendingSearch = task
        main.postDelayed(task, 250)
    }

    private fun loadDay(day: String) {
        io.execute {
            // The calendar page passes showTimestamp = false, so its cards show the formatted day
            // rather than a time.
            val entries = ClipStorage.readDay(this, day).reversed()
            main.post { render(calendarList, entries, "${dayLabel(day)} 没有复制记录", showTimestamp = false) }
        }
    }

    private fun render(container: LinearLayout, entries: List<ClipEntry>, emptyText: String, showTimestamp: Boolean) {
        // Clears the list first. An empty list gets one centred message view; otherwise each entry
        // gets its own inflated item_clip card that responds to taps.
        container.removeAllViews()
        if (entries.isEmpty()) {
            val empty = TextView(this).apply {
                text = emptyText
                setTextColor(0xFF8A8A8A.toInt())
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, 60, 0, 0)
            }
            container.addView(empty)
            return
        }
        entries.forEach { entry ->
            val card = layoutInflater.inflate(R.layout.item_clip, container, false)
            card.findViewById<TextView>(R.id.clipText).text = entry.text
            card.findViewById<TextView>(R.id.clipTime).text =
                if (showTimestamp && entry.timeMillis > 0) ClipStorage.stampString(entry.timeMillis) else dayLabel(entry.day)
            card.setOnClickListener { choose(entry) }
            container.addView(card)
        }
    }

    /** 暂存待插入内容，finish 后输入法窗口重新获焦自动上屏。 */
    private fun choose(entry: ClipEntry) {
        ClipInsertBus.offer(entry.text)
        Toast.makeText(this, "返回输入框后会自动上屏", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun currentCalendarDay(): String {
        val calendar = java.util.Calendar.getInstance()
        // Builds the same yyyyMMdd-style key as the calendar listener, so both paths ask readDay
        // for the same format.
        return String.format(
            "%04d%02d%02d",
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.DAY_OF_MONTH),
        )
    }

    private fun dayLabel(day: String): String {
        // Any key that is not exactly eight characters is returned unchanged. Otherwise, for
        // example, "12345678" becomes "1234-56-78".
        if (day.length != 8) return day
        return "${day.substring(0, 4)}-${day.substring(4, 6)}-${day.substring(6, 8)}"
    }
}
