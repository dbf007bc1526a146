/*
 * Shows a full-screen crash card after the app has failed, built entirely in code with no layout
 * resource. onCreate first settles which error text to show, taking an intent extra before a
 * summary stored in ZediPrefs, and finishes at once if neither exists. It then builds the card:
 * the error text, a Telegram support block and buttons that open links, relaunch MainActivity or
 * close the task. Once the view is set, a background coroutine uploads the diagnostics through
 * ZediNetworkClient and rewrites the status line with the returned code. The coroutine scope lives
 * as long as the activity and is cancelled in onDestroy.
 */
package ru.zenrezo.mobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.zenrezo.mobile.net.ZediNetworkClient
import ru.zenrezo.mobile.util.ZediLogger
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Окно после падения приложения.
 *
 * Показывает:
 *  - сообщение «произошла непредвиденная ошибка» и текст ошибки;
 *  - блок поддержки ZEDI в Telegram (2 кнопки: чат и канал новостей);
 *  - автоматическую отправку диагностики (с префиксом `[АВТО-ОТЧЁТ СБОЯ ANDROID]`)
 *    из фона через [ZediNetworkClient];
 *  - кнопку «Открыть ZEDI снова», которая поднимает [MainActivity] в новой задаче.
 */
class CrashSupportActivity : AppCompatActivity() {

    /**
     * Callers put the error text under this key; a blank value counts as absent, just like a
     * missing one.
     */
    companion object {
        const val EXTRA_ERROR_SUMMARY = "error_summary"
    }

    /**
     * The scope's context uses the Main dispatcher, and the upload job overrides it with IO.
     * SupervisorJob means a failed child does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Converts dp to pixels and truncates toward zero. For example, at density 2.75, dp(18) is
     * 49.5, which becomes 49 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds a rounded rectangle with a solid fill and a 1.2 dp border, scaled by density. The
     * border is forced to at least 1 px: at density 0.75, 1.2 × 0.75 = 0.9 truncates to 0, and
     * coerceAtLeast raises it to 1.
     */
    private fun cardBg(fill: String, border: String, radiusDp: Float = 16f): GradientDrawable {
        val d = GradientDrawable()
        d.shape = GradientDrawable.RECTANGLE
        d.cornerRadius = radiusDp * resources.displayMetrics.density
        d.setColor(Color.parseColor(fill))
        d.setStroke((1.2f * resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.parseColor(border))
        return d
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        // The logger is initialised before anything else in this screen, including the upload
        // started at the end of onCreate.
        ZediLogger.init(ctx)

        // The stored summary is consumed on every creation, even when the intent extra later wins.
        val pending = ZediPrefs.consumePendingCrashSummary(ctx)?.takeIf { !it.isNullOrBlank() }
        val extra = intent.getStringExtra(EXTRA_ERROR_SUMMARY)?.takeIf { !it.isNullOrBlank() }

        // With no text from either source there is nothing to report, so the screen closes without
        // setting a view.
        if (extra == null && pending == null) {
            // ничего показывать не нужно — тихо закрываемся.
            finish()
            return
        }

        // The intent extra takes precedence over the stored summary.
        val errorSummary = extra ?: pending
            ?: "Приложение ZEDI Mobile столкнулось с непредвиденной ошибкой."

        // isFillViewport stretches the content to the screen height, so CENTER_VERTICAL on outer
        // can centre a short card.
        val root = ScrollView(ctx).apply {
            setBackgroundColor(Color.parseColor("#0B0E14"))
            isFillViewport = true
        }
        val outer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(28), dp(18), dp(28))
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = cardBg("#0D111A", "#5738BDF8", radiusDp = 20f)
            setPadding(dp(22), dp(22), dp(22), dp(20))
        }

        val title = TextView(ctx).apply {
            text = "Произошла непредвиденная ошибка"
            setTextColor(Color.parseColor("#FAFAFA"))
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
        }
        card.addView(title)

        val body = TextView(ctx).apply {
            text = errorSummary
            setTextColor(Color.parseColor("#CBD5E1"))
            textSize = 13.5f
            setPadding(0, dp(8), 0, dp(14))
        }
        card.addView(body)

        val hint = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = cardBg("#102338", "#38BDF8", radiusDp = 14f)
            setPadding(dp(15), dp(13), dp(15), dp(13))
        }
        val hintTitle = TextView(ctx).apply {
            text = "●  ПОДДЕРЖКА ZEDI В TELEGRAM"
            setTextColor(Color.parseColor("#7DD3FC"))
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
        }
        hint.addView(hintTitle)
        val hintText = TextView(ctx).apply {
            text = "Мы понимаем, что у вас пошло что-то не так — мы с радостью поможем вам и решим ваши проблемы с запуском. Зайдите в телеграм-чат и напишите нам!"
            setTextColor(Color.parseColor("#F1F5F9"))
            textSize = 13.5f
            setPadding(0, dp(6), 0, dp(6))
        }
        hint.addView(hintText)
        // This view is kept in a local because the upload coroutine later replaces its text with
        // the result.
        val sentHint = TextView(ctx).apply {
            text = "Диагностический отчёт отправляется команде ZEDI автоматически..."
            setTextColor(Color.parseColor("#93C5FD"))
            textSize = 12f
        }
        hint.addView(sentHint)
        card.addView(hint)

        val btnChat = TextView(ctx).apply {
            text = "Написать в Telegram-чат"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#FFFFFF"))
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            background = cardBg("#0284C7", "#38BDF8", radiusDp = 13f)
            setPadding(dp(16), dp(13), dp(16), dp(13))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(16) }
            setOnClickListener { openUrl("https://support-chat.example/join") }
        }
        card.addView(btnChat)

        val btnNews = TextView(ctx).apply {
            text = "Канал новостей"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#7DD3FC"))
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            background = cardBg("#132338", "#38BDF8", radiusDp = 12f)
            setPadding(dp(14), dp(11), dp(14), dp(11))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(9) }
            setOnClickListener { openUrl("https://news-channel.example/join") }
        }
        card.addView(btnNews)

        // The reopen button has width 0 and weight 1, so it takes all the width the close button
        // leaves over.
        val actionsRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) }
        }
        val btnReopen = TextView(ctx).apply {
            text = "Открыть ZEDI снова"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#E2E8F0"))
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            background = cardBg("#182032", "#2B364F", radiusDp = 11f)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply { marginEnd = dp(8) }
            setOnClickListener {
                // NEW_TASK together with CLEAR_TASK clears the current task before MainActivity
                // starts. This screen then finishes itself.
                val launch = Intent(this@CrashSupportActivity, MainActivity::class.java)
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(launch)
                finish()
            }
        }
        actionsRow.addView(btnReopen)
        val btnClose = TextView(ctx).apply {
            text = "Закрыть"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            background = cardBg("#141926", "#232C40", radiusDp = 11f)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            // Unlike finish(), this also removes the task from the recent-apps list.
            setOnClickListener { finishAndRemoveTask() }
        }
        actionsRow.addView(btnClose)
        card.addView(actionsRow)

        outer.addView(card)
        root.addView(outer)
        setContentView(root)

        // Авто-отчёт диагностики — без клика пользователя.
        scope.launch(Dispatchers.IO) {
            // The summary gets a fixed prefix so that automatic reports can be told apart on
            // receipt. Any failure is swallowed, and the status line keeps its original "sending"
            // text.
            try {
                val result = ZediNetworkClient.uploadDiagnostics(
                    ctx,
                    "[АВТО-ОТЧЁТ СБОЯ ANDROID] $errorSummary",
                )
                // The coroutine runs on the IO dispatcher, so the view update is posted back to
                // the UI thread. uploadedOnline decides whether the code is shown as sent or as
                // saved locally.
                runOnUiThread {
                    sentHint.text = if (result.uploadedOnline) {
                        "Код диагностики отправлен: ${result.diagCode}"
                    } else {
                        "Журнал сохранён локально (${result.diagCode})"
                    }
                }
            } catch (_: Throwable) {
                // Ошибки отправки игнорируются.
            }
        }
    }

    /**
     * If no installed app can handle the link, startActivity throws, and the URL is shown in a
     * long Toast so the user can still read it.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The scope is cancelled before super.onDestroy() so the upload job does not outlive the
     * activity.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
