package com.callenia.ime

import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * 拼音输入法服务：中文模式下字母键拼出拼音，候选栏列出 [PinyinEngine] 的单字候选；
 * 运行期间监听系统剪切板，把每次复制记入 [ClipHistory] 并追加到当天的文件。
 */
class PinyinImeService : InputMethodService() {

    private lateinit var engine: PinyinEngine
    private lateinit var clipboard: ClipboardManager

    /** Writes the clipboard history one append at a time, in copy order. */
    private val io = Executors.newSingleThreadExecutor()
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { onClipChanged() }

    private val typed = StringBuilder()
    private var chinese = true
    private var modeLabel: TextView? = null
    private var candidateList: LinearLayout? = null

    override fun onCreate() {
        super.onCreate()
        engine = PinyinEngine(this).apply { load() }
        clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.addPrimaryClipChangedListener(clipListener)
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        io.shutdown()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.keyboard_view, null)
        modeLabel = view.findViewById<TextView>(R.id.mode_label).apply { setOnClickListener { toggleMode() } }
        candidateList = view.findViewById(R.id.candidate_list)
        view.findViewById<View>(R.id.clip_button).setOnClickListener {
            startActivity(Intent(this, ClipboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        val container = view.findViewById<LinearLayout>(R.id.keyboard_container)
        val rows = ROWS.map { row ->
            LinearLayout(this).also { keys ->
                row.forEach { c -> addKey(keys, c.toString(), R.drawable.key_bg) { onLetter(c) } }
                container.addView(keys)
            }
        }
        addKey(rows.last(), "删除", R.drawable.key_bg_special, onClick = ::onDelete)
        val bottom = LinearLayout(this)
        addKey(bottom, "空格", R.drawable.key_bg, weight = 4f, onClick = ::onSpace)
        addKey(bottom, "回车", R.drawable.key_bg_accent, 2f, 0xFFFFFFFF.toInt(), ::onEnter)
        container.addView(bottom)
        updateMode()
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        typed.setLength(0)
        showCandidates()
        // The clipboard manager hands its chosen entry over while it closes.
        ClipInsertBus.take()?.let { currentInputConnection?.commitText(it, 1) }
    }

    private fun addKey(
        row: LinearLayout, label: String, background: Int,
        weight: Float = 1f, textColor: Int = 0xFF222222.toInt(), onClick: () -> Unit,
    ) {
        val height = (48 * resources.displayMetrics.density).toInt()
        val key = TextView(this).apply {
            text = label
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setBackgroundResource(background)
            setOnClickListener { onClick() }
        }
        row.addView(key, LinearLayout.LayoutParams(0, height, weight).apply { setMargins(3, 3, 3, 3) })
    }

    private fun onLetter(c: Char) {
        if (!chinese) {
            currentInputConnection?.commitText(c.toString(), 1)
            return
        }
        typed.append(c)
        updateComposing()
    }

    private fun onDelete() {
        if (typed.isEmpty()) {
            currentInputConnection?.deleteSurroundingText(1, 0)
            return
        }
        typed.setLength(typed.length - 1)
        updateComposing()
    }

    private fun onSpace() {
        val first = engine.candidates(typed).firstOrNull()
        if (first != null) pick(first) else currentInputConnection?.commitText(" ", 1)
    }

    private fun onEnter() {
        if (typed.isEmpty()) {
            sendKeyChar('\n')
            return
        }
        currentInputConnection?.commitText(typed.toString(), 1)
        typed.setLength(0)
        showCandidates()
    }

    /** Commits [candidate] in place of the first syllable; the rest stays typed. */
    private fun pick(candidate: String) {
        val syllable = engine.firstSyllable(typed) ?: return
        currentInputConnection?.commitText(candidate, 1)
        typed.delete(0, syllable.length)
        updateComposing()
    }

    private fun toggleMode() {
        // Letters typed so far stay in the field as they are.
        currentInputConnection?.finishComposingText()
        typed.setLength(0)
        chinese = !chinese
        updateMode()
    }

    private fun updateMode() {
        modeLabel?.text = if (chinese) "中" else "英"
        showCandidates()
    }

    private fun updateComposing() {
        currentInputConnection?.setComposingText(typed, 1)
        showCandidates()
    }

    private fun showCandidates() {
        val list = candidateList ?: return
        list.removeAllViews()
        for (candidate in engine.candidates(typed)) {
            val view = TextView(this).apply {
                text = candidate
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(0xFF222222.toInt())
                setPadding(24, 0, 24, 0)
                setBackgroundResource(R.drawable.candidate_bg)
                setOnClickListener { pick(candidate) }
            }
            list.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .apply { setMargins(3, 3, 3, 3) })
        }
    }

    private fun onClipChanged() {
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: return
        if (ClipHistory.isSuppressed(text)) return
        val now = System.currentTimeMillis()
        ClipHistory.add(ClipEntry(text, now, ClipStorage.dayString(now)))
        io.execute { ClipStorage.append(this, text, now) }
    }

    companion object {
        private val ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    }
}
