/*
 * Builds every modal dialog in code, with no XML layouts: error support, mandatory update, install
 * consent, game-folder access setup and diagnostics sent. Each show function follows the same
 * steps. It creates a title-less Dialog with a transparent window, builds a vertical LinearLayout
 * card styled with roundedBg and sized with dp, wraps it in a ScrollView, sizes the window to a
 * fraction of the screen width, then shows it. Three dialogs embed the shared Telegram support
 * panel from buildWarmTelegramSupportBlock. Two functions return controller objects built from
 * lambdas that capture the dialog's views, so callers can update an open dialog later.
 */
package ru.zenrezo.mobile.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import ru.zenrezo.mobile.model.MobileGameSpec
import ru.zenrezo.mobile.model.ZediGameCatalog
import ru.zenrezo.mobile.util.ZediPrefs

/**
 * Все диалоговые окна ZEDI в одном месте.
 * Ошибки, подтверждения, установка прав, выбор папки игры.
 */
object ZediDialogs {

 // ─── Вспомогательные методы ───────────────────────────────────────────────

 private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

 /**
  * Builds a rounded-rectangle background. Color.parseColor accepts only "#RRGGBB" or "#AARRGGBB",
  * so any other colour string throws IllegalArgumentException while the dialog is being built.
  * Several callers pass the 8-digit form, where the first byte is alpha. The radius is given in dp
  * and scaled by density the same way dp() scales sizes: 16 dp at density 2.75 is 44 px.
  */
 private fun roundedBg(fillHex: String, strokeHex: String? = null, radiusDp: Float = 16f, ctx: Context): GradientDrawable =
 GradientDrawable().apply {
 shape = GradientDrawable.RECTANGLE
 cornerRadius = radiusDp * ctx.resources.displayMetrics.density
 setColor(Color.parseColor(fillHex))
 if (strokeHex != null)
 // The stroke is 1.2 dp truncated to whole pixels, with a floor of 1. At density 0.75 the width is
 // 0.9, which truncates to 0 and is raised to 1; at density 3.0 it is 3 px. With a null strokeHex
 // no border is drawn.
 setStroke((1.2f * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.parseColor(strokeHex))
 }

 /**
  * Turns a raw exception message into user-facing text. It trims the message, strips one leading
  * exception-class prefix and caps the result at 440 characters. Null, blank or prefix-only input
  * returns fallbackRu. For example, "java.io.IOException: disk full" becomes "disk full", while
  * "IOException:" trims to an empty string and yields the fallback.
  */
 fun formatCleanUserError(rawMessage: String?, fallbackRu: String = "Не удалось завершить операцию. Напишите нам в Telegram-чат — сразу поможем!"): String {
 val raw = rawMessage?.trim().orEmpty()
 if (raw.isEmpty()) return fallbackRu
 // The ^ anchor removes a prefix only at the very start, and only once, so "failed: IOException:
 // x" is kept whole. Qualified names match only under java. or kotlin., and bare names match only
 // the four listed classes.
 val cleaned = raw
 .replace(Regex("""^(?:java\.[a-zA-Z0-9_.]+Exception|kotlin\.[a-zA-Z0-9_.]+Exception|IllegalStateException|IOException|RuntimeException):\s*"""), "")
 .trim()
 // take(440) cuts at a character count, so the text can end mid-word.
 return if (cleaned.isNotEmpty()) cleaned.take(440) else fallbackRu
 }

 /**
  * Opens the URL in whatever activity handles ACTION_VIEW. NEW_TASK lets the launch work from a
  * context that is not an Activity.
  */
 private fun openExternalUrlSafe(context: Context, url: String) {
 try {
 context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
 } catch (_: Throwable) {
 // Any Throwable, including ActivityNotFoundException when no app handles the link, is caught, and
 // the URL is shown in a long toast so the user still sees it.
 Toast.makeText(context, "Ссылка: $url", Toast.LENGTH_LONG).show()
 }
 }

 /**
  * Builds the support panel shared by several dialogs. Each call creates new views, so one
  * dialog's panel never belongs to another. A report id, if given, is normalised, copied to the
  * clipboard right away during building (before any dialog is shown) and displayed in a code row.
  * onAfterOpenChat runs after the chat link is attempted, even when opening failed and the toast
  * fallback was used.
  */
 private fun buildWarmTelegramSupportBlock(context: Context, reportId: String? = null, autoDiagSent: Boolean = false, onAfterOpenChat: (() -> Unit)? = null): LinearLayout {
 return LinearLayout(context).apply {
 orientation = LinearLayout.VERTICAL
 background = roundedBg("#102338", "#38BDF8", 14f, context)
 setPadding(dp(context, 15), dp(context, 13), dp(context, 15), dp(context, 13))

 addView(TextView(context).apply {
 text = "●  ПОДДЕРЖКА ZEDI В TELEGRAM"
 setTextColor(Color.parseColor("#7DD3FC"))
 textSize = 11f
 typeface = Typeface.DEFAULT_BOLD
 })
 addView(TextView(context).apply {
 text = "Мы понимаем, что у вас пошло что-то не так — мы с радостью поможем вам и решим ваши проблемы с запуском. Зайдите в телеграм-чат и напишите нам!"
 setTextColor(Color.parseColor("#F1F5F9"))
 textSize = 13f
 setPadding(0, dp(context, 6), 0, dp(context, 6))
 })

 // Код диагностики (сразу копируется в буфер обмена)
 val resolvedId = reportId?.trim()?.removeSuffix(".json")?.takeIf { it.isNotEmpty() }
 // resolvedId trims the id, drops one trailing ".json" and treats an empty result as absent. "
 // A1B2.json " becomes "A1B2", while ".json" or "   " become null, and then no copy or code row
 // happens.
 if (resolvedId != null) {
 // runCatching swallows any clipboard failure, so a failed copy never stops the panel or its
 // dialog from being built.
 runCatching {
 val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
 // The clip text includes a leading phrase, so what the user pastes into the chat reads as a
 // labelled code rather than a bare id.
 cm.setPrimaryClip(ClipData.newPlainText("ZEDI Diagnostic ID", "Код диагностики ZEDI: $resolvedId"))
 }
 addView(LinearLayout(context).apply {
 orientation = LinearLayout.HORIZONTAL
 gravity = Gravity.CENTER_VERTICAL
 background = roundedBg("#0D111A", "#2B364F", 10f, context)
 setPadding(dp(context, 11), dp(context, 8), dp(context, 11), dp(context, 8))
 // -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT; this row fills the panel width and
 // wraps its height.
 layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 4); bottomMargin = dp(context, 4) }

 addView(TextView(context).apply {
 text = "Код: $resolvedId"
 setTextColor(Color.parseColor("#FDE68A"))
 textSize = 12.5f
 typeface = Typeface.MONOSPACE
 // Width 0 with weight 1 gives the code text all space left after the "copied" label, so a long id
 // wraps instead of pushing the label out.
 layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
 })
 addView(TextView(context).apply {
 text = "Скопировано ✓"
 setTextColor(Color.parseColor("#34D399"))
 textSize = 11f
 typeface = Typeface.DEFAULT_BOLD
 })
 })
 }

 // The note appears when either flag applies. Its wording depends only on whether an id exists, so
 // autoDiagSent without an id gets the saved-locally message.
 if (autoDiagSent || resolvedId != null) {
 addView(TextView(context).apply {
 text = if (resolvedId != null)
 "Диагностический отчёт отправлен автоматически (код скопирован) — пришлите его в чат, и мы сразу поможем!"
 else
 "Диагностический журнал сохранён автоматически — напишите нам в чат, и мы быстро всё решим."
 setTextColor(Color.parseColor("#93C5FD"))
 textSize = 11.5f
 setPadding(0, dp(context, 2), 0, dp(context, 4))
 })
 }

 // Кнопка "Написать в Telegram-чат"
 addView(TextView(context).apply {
 text = "Написать в Telegram-чат"
 gravity = Gravity.CENTER
 setTextColor(Color.parseColor("#FFFFFF"))
 textSize = 14.5f
 typeface = Typeface.DEFAULT_BOLD
 background = roundedBg("#0284C7", "#38BDF8", 12f, context)
 setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
 layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
 // Opens the chat, then invokes the optional hook. The error modal uses the hook to dismiss
 // itself; the other callers pass none, so their dialogs stay open.
 setOnClickListener {
 openExternalUrlSafe(context, "https://support-chat.example/join")
 onAfterOpenChat?.invoke()
 }
 })

 // Кнопка "Канал новостей"
 addView(TextView(context).apply {
 text = "Канал новостей"
 gravity = Gravity.CENTER
 setTextColor(Color.parseColor("#7DD3FC"))
 textSize = 13f
 typeface = Typeface.DEFAULT_BOLD
 background = roundedBg("#132338", "#38BDF8", 11f, context)
 setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9))
 layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 7) }
 setOnClickListener { openExternalUrlSafe(context, "https://news-channel.example/join") }
 })
 }
 }

// ─── Модальное окно ошибки ────────────────────────────────────────────────

fun showErrorSupportModal(
context: Context,
title: String,
errorSummary: String?,
reportId: String? = null,
autoDiagSent: Boolean = false
) {
// Shows a dismissable error card. It holds a title (a default when blank), the summary cleaned by
// formatCleanUserError, the support panel with the optional report id, and a close link. Nothing
// is returned, so callers cannot update or close this dialog later; only the user's taps dismiss
// it.
val dialog = Dialog(context)
dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
// The transparent window background lets the card's rounded corners show instead of the default
// dialog frame.
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

val card = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#0D111A", "#5738BDF8", 18f, context)
setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 18))
}

// Иконка + заголовок + описание
card.addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL
gravity = Gravity.TOP
addView(TextView(context).apply {
text = "!"
gravity = Gravity.CENTER
setTextColor(Color.parseColor("#FBBF24"))
textSize = 17f
typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#29F59E0B", "#73F59E0B", 10f, context)
layoutParams = LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)).apply { marginEnd = dp(context, 12) }
})
addView(LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
addView(TextView(context).apply {
// ifBlank also replaces whitespace-only titles with the default text.
text = title.ifBlank { "Возникла ошибка" }
setTextColor(Color.parseColor("#FAFAFA"))
textSize = 16.5f
typeface = Typeface.DEFAULT_BOLD
})
addView(TextView(context).apply {
text = formatCleanUserError(errorSummary)
setTextColor(Color.parseColor("#CBD5E1"))
textSize = 12.8f
setPadding(0, dp(context, 5), 0, dp(context, 12))
})
})
})

// Opening the chat from this panel also closes the error dialog through onAfterOpenChat.
card.addView(buildWarmTelegramSupportBlock(context, reportId = reportId, autoDiagSent = autoDiagSent, onAfterOpenChat = { dialog.dismiss() }))

// Кнопка закрыть
card.addView(TextView(context).apply {
text = "Закрыть"
gravity = Gravity.CENTER
setTextColor(Color.parseColor("#94A3B8"))
textSize = 13.5f
typeface = Typeface.DEFAULT_BOLD
setPadding(0, dp(context, 14), 0, dp(context, 2))
setOnClickListener { dialog.dismiss() }
})

// Wrapping in a ScrollView keeps every button reachable when the card is taller than the screen,
// such as with long messages or in landscape.
dialog.setContentView(android.widget.ScrollView(context).apply { addView(card) })
// setLayout is applied after setContentView. The width is 92% of the screen in pixels, truncated:
// 1080 px gives 993.6, so 993. The height wraps the content.
dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
dialog.show()
}

// ─── Модальное окно обязательного обновления ──────────────────────────────

fun showMandatoryUpdateModal(
context: Context,
remoteVersion: String,
onActionClicked: () -> Unit
): MandatoryUpdateModalController {
// Shows a blocking update dialog and returns a controller built from three lambdas, in this order:
// progress, success, failure. The dialog starts in a preparing state with the action button
// disabled. Progress keeps the button disabled, success enables it as install, and failure enables
// it as retry and reveals support. The same onActionClicked runs for both install and retry, so
// the caller must know which state it last reported.
val dialog = Dialog(context)
dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
// Neither Back nor a tap outside can dismiss the dialog; it closes only through code holding the
// Dialog.
dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false)
// Returning true for KEYCODE_BACK consumes both its down and up events; every other key returns
// false and is handled normally.
dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }

val card = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#0D111A", "#8CF59E0B", 20f, context)
setPadding(dp(context, 22), dp(context, 20), dp(context, 22), dp(context, 20))
}

card.addView(TextView(context).apply {
text = "●  ОБЯЗАТЕЛЬНОЕ ОБНОВЛЕНИЕ ZEDI MOBILE"
setTextColor(Color.parseColor("#FBBF24"))
textSize = 11f; typeface = Typeface.DEFAULT_BOLD
})
card.addView(TextView(context).apply {
text = "Вышла новая версия ZEDI v$remoteVersion"
setTextColor(Color.parseColor("#FAFAFA"))
textSize = 19f; typeface = Typeface.DEFAULT_BOLD
setPadding(0, dp(context, 6), 0, dp(context, 8))
})
card.addView(TextView(context).apply {
text = "Для корректной работы русской локализации и студийной озвучки необходимо обновить ZEDI Mobile до актуальной версии v$remoteVersion."
setTextColor(Color.parseColor("#D4D4D8")); textSize = 13f
setPadding(0, 0, 0, dp(context, 14))
})

// Статус-блок обновления
val updateStatusBox = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#131A29", "#2B364F", 13f, context)
setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
}
val updateStatusMessage = TextView(context).apply {
text = "Подготовка загрузки обновления v$remoteVersion..."
setTextColor(Color.parseColor("#FDE68A"))
textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
}
updateStatusBox.addView(updateStatusMessage)
// The horizontal style gives a determinate bar; max 100 means progress values are read as
// percentages.
val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
max = 100; progress = 0
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8); bottomMargin = dp(context, 6) }
}
updateStatusBox.addView(progressBar)
val updateStatusHint = TextView(context).apply {
text = "Пожалуйста, дождитесь завершения загрузки"
setTextColor(Color.parseColor("#94A3B8")); textSize = 11.5f
}
updateStatusBox.addView(updateStatusHint)
card.addView(updateStatusBox)

// Кнопка — изначально заблокирована, пока идёт загрузка
val actionButton = TextView(context).apply {
text = "Идёт загрузка обновления..."
// A disabled view does not deliver clicks, so onActionClicked cannot fire until the success or
// failure lambda enables the button. The 0.65 alpha is only the visual cue.
isEnabled = false; alpha = 0.65f
gravity = Gravity.CENTER
setTextColor(Color.parseColor("#0B0E14"))
textSize = 14.5f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#F59E0B", "#FBBF24", 13f, context)
setPadding(dp(context, 16), dp(context, 13), dp(context, 16), dp(context, 13))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 14) }
setOnClickListener { onActionClicked() }
}
card.addView(actionButton)

// Блок поддержки (изначально скрыт)
val supportBox = LinearLayout(context).apply {
// GONE takes the support panel out of the layout entirely, so it uses no space until the failure
// lambda shows it.
orientation = LinearLayout.VERTICAL; visibility = View.GONE
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) }
}
// Built without a report id, so this panel has only the text and the chat and news buttons.
supportBox.addView(buildWarmTelegramSupportBlock(context))
card.addView(supportBox)

dialog.setContentView(android.widget.ScrollView(context).apply { addView(card) })
dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
dialog.show()

// The lambdas are passed by position, so their order must match the controller's constructor. The
// ignored parameters are not used by this dialog.
return MandatoryUpdateModalController(
dialog,
{ _, percent, _ ->
supportBox.visibility = View.GONE
actionButton.isEnabled = false; actionButton.alpha = 0.65f
actionButton.text = "Идёт загрузка обновления..."
// The bar is clamped but the text shows the raw value: 120 fills the bar and reads "120%", and -5
// empties it and reads "-5%". Every progress call also hides support, disables the button and
// restores its text and the message colour, so a retry after failure returns to the downloading look.
progressBar.progress = percent.coerceIn(0, 100)
updateStatusMessage.setTextColor(Color.parseColor("#FDE68A"))
updateStatusMessage.text = "Скачиваем обновление... $percent%"
updateStatusHint.text = "Пожалуйста, дождитесь завершения загрузки"
},
{ _ ->
supportBox.visibility = View.GONE
// Success forces the bar full whatever progress was last reported.
progressBar.progress = 100
updateStatusMessage.setTextColor(Color.parseColor("#34D399"))
updateStatusMessage.text = "Пакет загружен. Откройте установку обновления."
updateStatusHint.text = "Нажмите кнопку ниже, чтобы установить обновление."
actionButton.isEnabled = true; actionButton.alpha = 1f
actionButton.text = "Установить обновление"
},
{ _ ->
actionButton.isEnabled = true; actionButton.alpha = 1f
actionButton.text = "Повторить загрузку обновления v$remoteVersion"
updateStatusMessage.setTextColor(Color.parseColor("#FCA5A5"))
updateStatusMessage.text = "Не удалось загрузить обновление. Проверьте интернет и повторите попытку."
updateStatusHint.text = "Пожалуйста, проверьте интернет-подключение."
supportBox.visibility = View.VISIBLE
}
)
}

// ─── Диалог согласия на установку руссификатора ──────────────────────────

fun showConsentDialog(
context: Context,
gameSpec: MobileGameSpec = ZediGameCatalog.byId("arknights"),
onApproved: (keepAfterGameUpdate: Boolean) -> Unit
) {
// Asks for permission before game files are changed. The dialog shows the target game, folder and
// backup note, plus an auto-keep checkbox prefilled from ZediPrefs. Cancel only dismisses: it
// records nothing and never calls onApproved. Approve records consent with the checkbox value and
// game id, dismisses, then calls onApproved(keep).
val dialog = Dialog(context)
dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

val root = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
// "#4D" plus the accent digits forms an 8-digit ARGB string with a fixed alpha byte in front.
// Because the approve button also parses accentHex directly, accentHex must be exactly "#RRGGBB";
// an 8-digit accent would give ten digits here and parseColor would throw.
background = roundedBg("#0D111A", "#4D" + gameSpec.accentHex.removePrefix("#"), 20f, context)
setPadding(dp(context, 22), dp(context, 20), dp(context, 22), dp(context, 18))
}

root.addView(TextView(context).apply {
text = "Разрешение на установку руссификатора ZEDI"
setTextColor(Color.parseColor("#FAFAFA")); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
})
root.addView(TextView(context).apply {
text = "Перед установкой проверьте параметры изменения файлов игры:"
setTextColor(Color.parseColor("#94A3B8")); textSize = 13f
setPadding(0, dp(context, 6), 0, dp(context, 12))
})

// Информация о цели установки
val info = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#131A29", "#26324B", 14f, context)
setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
}
// Only the id "wuthering_waves" selects the first path and backup text. Every other id, including
// unknown ones, gets the second pair, whatever packageName says.
val targetPath = if (gameSpec.id == "wuthering_waves")
"Android/data/com.kurogame.wutheringwaves.global/files/UE4Game/Client/Client/Saved/Resources"
else
"Android/data/com.YoStarEN.Arknights/files/Bundles"
val backupText = if (gameSpec.id == "wuthering_waves")
"Оригинальные архивы игры остаются 100% нетронутыми. Русский текст, кириллические шрифты и озвучка подключаются отдельными модулями (zedi_ru, zedi_font, zedi_vo) и удаляются в 1 нажатие."
else
"Оригинальные индексы (persistent_res_list.json, hot_update_list.json, .idx) и заменяемые ресурсы автоматически сохраняются в files/zedi_backup/ для возврата в 1 нажатие."

// Local helper that captures info. Each row shows a small grey label above a monospaced value in
// the given colour.
fun addInfoRow(label: String, value: String, colorHex: String = "#FDE68A") {
info.addView(LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
setPadding(0, dp(context, 4), 0, dp(context, 6))
addView(TextView(context).apply { text = label; setTextColor(Color.parseColor("#94A3B8")); textSize = 11.5f })
addView(TextView(context).apply { text = value; setTextColor(Color.parseColor(colorHex)); textSize = 13f; typeface = Typeface.MONOSPACE })
})
}
addInfoRow("Целевая игра:", "${gameSpec.title} (${gameSpec.packageName})", colorHex = "#FAFAFA")
// accentBrightHex goes to parseColor as-is, so it needs its leading "#".
addInfoRow("Целевая папка:", targetPath, colorHex = gameSpec.accentBrightHex)
addInfoRow("Резервная копия и возврат:", backupText, colorHex = "#D4D4D8")
root.addView(info)

// Чекбокс "сохранять руссификатор после обновлений игры"
val rememberCheck = CheckBox(context).apply {
text = "Автоматически сохранять руссификатор после обновлений игры"
// Prefilled from the stored auto-keep setting, so the dialog reopens with the user's last choice.
isChecked = ZediPrefs.isAutoKeepEnabled(context)
setTextColor(Color.parseColor("#E2E8F0")); textSize = 13f
setPadding(dp(context, 6), dp(context, 12), dp(context, 4), dp(context, 12))
}
root.addView(rememberCheck)

// Кнопки
root.addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
setPadding(0, dp(context, 8), 0, 0)
addView(TextView(context).apply {
text = "Отмена"
setTextColor(Color.parseColor("#94A3B8")); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#182032", "#2B364F", 12f, context)
setPadding(dp(context, 18), dp(context, 11), dp(context, 18), dp(context, 11))
setOnClickListener { dialog.dismiss() }
})
addView(TextView(context).apply {
text = "Разрешить и установить"
setTextColor(Color.parseColor("#0B0E14")); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg(gameSpec.accentHex, gameSpec.accentBrightHex, 12f, context)
setPadding(dp(context, 18), dp(context, 11), dp(context, 18), dp(context, 11))
layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 10) }
setOnClickListener {
// The checkbox is read at click time, so toggling it before approving is what gets saved and
// passed on.
val keep = rememberCheck.isChecked
// Consent is recorded before dismiss and onApproved, so the stored state is written by the time
// the caller's callback runs.
ZediPrefs.setConsentGranted(context, true, keep, gameSpec.id)
dialog.dismiss(); onApproved(keep)
}
})
})

dialog.setContentView(android.widget.ScrollView(context).apply { addView(root) })
dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
dialog.show()
}

// ─── Диалог настройки доступа к папке игры ────────────────────────────────

fun showAccessSetupDialog(
context: Context,
discoveredPairingPort: Int,
discoveredConnectPort: Int,
localWifiIp: String,
onRequestAllFilesPermission: () -> Unit,
onRequestSafFolder: () -> Unit,
onOpenDeveloperSettingsWithNotif: () -> Unit,
onPairManualCode: (pairingPort: Int, pairingCode: String, connectPort: Int, cb: (String, Boolean, Boolean) -> Unit) -> Unit,
onReconnectExistingAdb: (connectPort: Int, cb: (String, Boolean) -> Unit) -> Unit
): AccessSetupDialogController {
// Guides the user to give the app file access to the game folder. On API 30 (R) and later a
// wireless-debugging section is added. It holds a status box for the Wi-Fi address and discovered
// ports, a button opening developer settings, a reconnect row for an existing pairing, and manual
// pairing inputs. On every version, all-files and SAF buttons follow. The returned controller
// pairs the dialog with updateFn so the caller can push newly found ports or close the dialog on
// connection.
val dialog = Dialog(context)
dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

val root = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#0D111A", "#4D38BDF8", 20f, context)
setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 18))
}

root.addView(TextView(context).apply {
text = "Настройка доступа к папке игры"
setTextColor(Color.parseColor("#FAFAFA")); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
})
root.addView(TextView(context).apply {
text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
"В Android ${Build.VERSION.RELEASE} папка Android/data защищена системой. ZEDI подключается напрямую через официальную «Беспроводную отладку» Android — без Root и без сторонних программ!"
else
"Разрешите стандартный доступ к файлам, чтобы ZEDI мог установить руссификатор в папку игры."
setTextColor(Color.parseColor("#94A3B8")); textSize = 12.6f
setPadding(0, dp(context, 6), 0, dp(context, 10))
})

// Заполняются только на Android 11+, иначе остаются null
var wirelessCodeBox: TextView? = null
// These references are captured by updateFn. Below API 30 they stay null, and updateFn's safe
// calls skip them.
var manualPairingPortInput: EditText? = null
var manualConnectPortInput: EditText? = null
var existingReconnectBox: LinearLayout? = null

// Created before the version check so both ADB callbacks can toggle it. It is added to root only
// after the standard-access block, so it appears below all options.
val supportBox = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL; visibility = View.GONE
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 10) }
}
supportBox.addView(buildWarmTelegramSupportBlock(context))

// Android 11+ — блок беспроводной отладки
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
val wirelessBox = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#131A29", "#283652", 14f, context)
setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
}

wirelessBox.addView(TextView(context).apply {
text = "Быстрое сопряжение через шторку уведомлений (1 раз)"; setTextColor(Color.parseColor("#38BDF8")); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
})
// codeBox starts empty; the updateFn call just before show fills in its text and colour.
val codeBox = TextView(context).apply { textSize = 11.5f; background = roundedBg("#0E1523", "#23324D", 9f, context); setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7)); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 7) }
}
wirelessCodeBox = codeBox
wirelessBox.addView(codeBox)
wirelessBox.addView(TextView(context).apply {
text = "1. Нажмите жёлтую кнопку ниже — откроются «Для разработчиков» и появится уведомление ZEDI.\n2. Включите «Беспроводная отладка» -> нажмите на саму строку «Беспроводная отладка» -> «Подключение устройства с помощью кода подключения».\n3. Не закрывая окно кода, потяните шторку уведомлений сверху и отправьте 6 цифр прямо в уведомлении ZEDI!"
setTextColor(Color.parseColor("#E2E8F0")); textSize = 12.2f
setPadding(0, dp(context, 8), 0, dp(context, 10))
})
wirelessBox.addView(TextView(context).apply {
text = "Открыть «Для разработчиков» + уведомление ZEDI"
gravity = Gravity.CENTER
setTextColor(Color.parseColor("#0B0E14")); textSize = 13.5f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#F59E0B", "#FBBF24", 12f, context)
setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11))
setOnClickListener { onOpenDeveloperSettingsWithNotif() }
})

// Строка статуса: сопряжение ранее и ход подключения
val savedPaired = ZediPrefs.isAdbPaired(context)
// This one status line is shared by reconnect and pairing. At first it is visible only when prefs
// report an earlier pairing.
val reconnectStatus = TextView(context).apply {
text = if (savedPaired) "Устройство уже сопряжено ранее ✓ Включите тумблер «Беспроводная отладка» и нажмите «Подключиться» ниже." else ""
visibility = if (savedPaired) View.VISIBLE else View.GONE
setTextColor(Color.parseColor("#34D399")); textSize = 12f
setPadding(0, dp(context, 8), 0, dp(context, 4))
}
wirelessBox.addView(reconnectStatus)

// Блок быстрого переподключения (только если ранее сопряжено или есть найденный порт)
val firstPort = discoveredConnectPort.takeIf { it in 1..65535 } ?: ZediPrefs.getLastAdbConnectPort(context).takeIf { it in 1..65535 } ?: 0
// firstPort uses the discovered port if it is 1..65535, else the saved last port if valid, else 0.
// Discovered 0 with saved 5555 gives 5555; discovered 0 with saved 70000 gives 0 and an empty
// field. The box shows when there was an earlier pairing or a positive discovered port.
val reconnectBox = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
visibility = if (savedPaired || discoveredConnectPort > 0) View.VISIBLE else View.GONE
background = roundedBg("#0F1E22", "#10B981", 11f, context)
setPadding(dp(context, 11), dp(context, 9), dp(context, 11), dp(context, 9))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
}
existingReconnectBox = reconnectBox
reconnectBox.addView(TextView(context).apply { text = "Уже сопряжено? Подключение без кода (основной порт с экрана Беспроводной отладки):"; setTextColor(Color.parseColor("#A7F3D0")); textSize = 11.5f; setPadding(0, 0, 0, dp(context, 6)) })
val reconnectRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
val connectPortInput = EditText(context).apply {
hint = "Основной порт (авто)"; if (firstPort > 0) setText(firstPort.toString())
setHintTextColor(Color.parseColor("#64748B")); setTextColor(Color.parseColor("#FAFAFA")); textSize = 13f
// The length filter allows up to five digits but does not enforce 1..65535, so 70000 can be typed
// and submitted.
inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
background = roundedBg("#0B0E14", "#2B364F", 10f, context); setPadding(dp(context, 11), dp(context, 9), dp(context, 11), dp(context, 9))
layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(context, 8) }
}
manualConnectPortInput = connectPortInput
reconnectRow.addView(connectPortInput)
reconnectRow.addView(TextView(context).apply {
text = "Подключиться"; gravity = Gravity.CENTER
setTextColor(Color.parseColor("#0B0E14")); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#10B981", "#34D399", 10f, context)
setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
setOnClickListener {
// Empty or non-numeric input becomes 0 and is passed on unchanged; the handler decides what 0
// means.
val port = connectPortInput.text.toString().trim().toIntOrNull() ?: 0
reconnectStatus.visibility = View.VISIBLE; reconnectStatus.setTextColor(Color.parseColor("#FBBF24")); reconnectStatus.text = "Подключение к Беспроводной отладке..."
// The callback touches views and may dismiss, so it must be called on the main thread. Success
// hides support and closes the dialog. Failure appends guidance to the message and reveals
// support.
onReconnectExistingAdb(port) { msg, ok ->
reconnectStatus.text = if (ok) msg else "${msg}\n\nЕсли ошибка — нажмите «Подключение с помощью кода» в настройках и введите код ниже."
reconnectStatus.setTextColor(if (ok) Color.parseColor("#34D399") else Color.parseColor("#FCA5A5"))
if (ok) supportBox.visibility = View.GONE else supportBox.visibility = View.VISIBLE
if (ok) dialog.dismiss()
}
}
})
reconnectBox.addView(reconnectRow)
wirelessBox.addView(reconnectBox)

// Поля порта окна кода и 6-значного кода
wirelessBox.addView(TextView(context).apply { text = "Ручной ввод в режиме разделения экрана (порт именно из всплывающего окна кода):"; setTextColor(Color.parseColor("#94A3B8")); textSize = 11.5f; setPadding(0, dp(context, 12), 0, dp(context, 6)) })
// Prefilled only when a positive pairing port was discovered; later updateFn calls overwrite
// whatever the user typed.
val pairingPortInput = EditText(context).apply { hint = "Порт окна кода"; if (discoveredPairingPort > 0) setText(discoveredPairingPort.toString()); setHintTextColor(Color.parseColor("#64748B")); setTextColor(Color.parseColor("#FAFAFA")); textSize = 13f; inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5)); background = roundedBg("#0B0E14", "#2B364F", 10f, context); setPadding(dp(context, 11), dp(context, 9), dp(context, 11), dp(context, 9)); layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(context, 8) } }
manualPairingPortInput = pairingPortInput
// The filter caps the code at six digits but sets no minimum, so shorter codes are sent as typed.
val manualPairingCodeInput = EditText(context).apply { hint = "6-значный код"; setHintTextColor(Color.parseColor("#64748B")); setTextColor(Color.parseColor("#FAFAFA")); textSize = 13f; inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6)); background = roundedBg("#0B0E14", "#2B364F", 10f, context); setPadding(dp(context, 11), dp(context, 9), dp(context, 11), dp(context, 9)); layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
wirelessBox.addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL
addView(pairingPortInput); addView(manualPairingCodeInput)
})
wirelessBox.addView(TextView(context).apply {
text = "Сопрячь по 6-значному коду"; gravity = Gravity.CENTER
setTextColor(Color.parseColor("#FAFAFA")); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#1E293B", "#38BDF8", 10f, context)
setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
setOnClickListener {
val pairingPort = pairingPortInput.text.toString().trim().toIntOrNull() ?: 0
// The connect port is read from the reconnect row's field, so pairing sends whatever is there,
// including 0 when it is empty.
val connectPort = connectPortInput.text.toString().trim().toIntOrNull() ?: 0
val code = manualPairingCodeInput.text.toString().trim()
reconnectStatus.visibility = View.VISIBLE; reconnectStatus.setTextColor(Color.parseColor("#FBBF24")); reconnectStatus.text = "Выполняется сопряжение и подключение..."
onPairManualCode(pairingPort, code, connectPort) { msg, ok, needsConnectPort ->
reconnectStatus.text = msg; reconnectStatus.setTextColor(if (ok) Color.parseColor("#34D399") else Color.parseColor("#FCA5A5"))
// needsConnectPort reveals the reconnect box even if it was hidden and focuses its field. The
// dialog then stays open even when ok is true.
if (needsConnectPort) { reconnectBox.visibility = View.VISIBLE; connectPortInput.requestFocus() }
if (ok) supportBox.visibility = View.GONE else supportBox.visibility = View.VISIBLE
// Closes only when pairing succeeded and no connect port is still needed.
if (ok && !needsConnectPort) dialog.dismiss()
}
}
})
root.addView(wirelessBox)
}

// Блок стандартных разрешений
root.addView(LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#111622", "#232C40", 14f, context)
setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 10) }
// This block is added on every Android version, including those that also get the wireless
// section.
addView(TextView(context).apply { text = "Стандартный доступ (Android 10–12)"; setTextColor(Color.parseColor("#D4D4D8")); textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD })
addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(context, 8), 0, 0)
addView(TextView(context).apply {
text = "Доступ ко всем файлам"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#D4D4D8")); textSize = 12f
background = roundedBg("#182032", "#2B364F", 10f, context)
setPadding(dp(context, 10), dp(context, 9), dp(context, 10), dp(context, 9))
layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(context, 6) }
// Both buttons close the dialog before invoking the caller's handler; nothing here reopens it
// afterwards.
setOnClickListener { dialog.dismiss(); onRequestAllFilesPermission() }
})
addView(TextView(context).apply {
text = "Выбрать папку (SAF)"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#D4D4D8")); textSize = 12f
background = roundedBg("#182032", "#2B364F", 10f, context)
setPadding(dp(context, 10), dp(context, 9), dp(context, 10), dp(context, 9))
layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
setOnClickListener { dialog.dismiss(); onRequestSafFolder() }
})
})
})
// Hidden until a failed reconnect or pairing callback reveals it.
root.addView(supportBox)

root.addView(TextView(context).apply {
text = "Возникли трудности с доступом? Написать в Telegram-чат ↗"
gravity = Gravity.CENTER; setTextColor(Color.parseColor("#7DD3FC")); textSize = 12.2f; typeface = Typeface.DEFAULT_BOLD
setPadding(0, dp(context, 11), 0, dp(context, 2))
setOnClickListener { openExternalUrlSafe(context, "https://support-chat.example/join") }
})
root.addView(TextView(context).apply {
text = "Закрыть"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#94A3B8")); textSize = 13.5f
setPadding(0, dp(context, 10), 0, dp(context, 2))
setOnClickListener { dialog.dismiss() }
})

dialog.setContentView(android.widget.ScrollView(context).apply { addView(root) })
// This dialog uses 94% of the screen width: 1080 px gives 1015.
dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.94f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

// Обновляет найденные порты и состояние подключения в уже открытом окне
val updateFn: (Int, Int, String, Boolean, Boolean) -> Unit = { pairingPort, connectPort, wifiIp, connected, paired ->
if (connected) {
// updateFn, when connected is true, only closes the dialog. Otherwise it refreshes the status box,
// the port fields and the reconnect box. Callers pass its arguments in the order pairingPort,
// connectPort, wifiIp, connected, paired.
dialog.dismiss()
} else {
wirelessCodeBox?.apply {
// The text turns green once either port is known. With pairing port 37000 and connect port 0, the
// pairing line shows 37000 and the main-port line shows the waiting placeholder.
setTextColor(Color.parseColor(if (pairingPort > 0 || connectPort > 0) "#34D399" else "#FDE68A"))
text = "Wi-Fi: $wifiIp\nПорт окна кода: ${if (pairingPort > 0) pairingPort.toString() else "ожидание..."}\nОсновной порт: ${if (connectPort > 0) connectPort.toString() else "ожидание..."}"
}
// These calls overwrite any user-typed values. The pairing port needs only to be positive, while
// the connect port must be 1..65535.
if (pairingPort > 0) manualPairingPortInput?.setText(pairingPort.toString())
if (connectPort in 1..65535) manualConnectPortInput?.setText(connectPort.toString())
// Visibility is recomputed on every update, so an update with paired false and connect port 0
// hides the box again, even after a pairing callback revealed it.
existingReconnectBox?.visibility = if (paired || connectPort > 0) View.VISIBLE else View.GONE
}
}
// The first call fills codeBox and the fields before the dialog is shown. connected is false, so
// it never dismisses here, and paired is read from prefs again.
updateFn(discoveredPairingPort, discoveredConnectPort, localWifiIp, false, ZediPrefs.isAdbPaired(context))
dialog.show()
// The controller lets the caller keep calling updateFn while the dialog stays open.
return AccessSetupDialogController(dialog, updateFn)
}

// ─── Окно «Диагностика отправлена» ────────────────────────────────────────

fun showDiagnosticsSentModal(context: Context, diagCode: String, uploadedOnline: Boolean) {
// Copies the code as soon as the dialog opens, swallowing any failure. The dialog shows success or
// saved-offline wording based on uploadedOnline, the code with a Copy button, and support links.
// The Telegram button dismisses the dialog before opening the chat; the news link leaves it open.
runCatching {
val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
cm.setPrimaryClip(ClipData.newPlainText("ZEDI Diagnostic ID", "Код диагностики ZEDI: $diagCode"))
}

val dialog = Dialog(context)
dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

val root = LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
background = roundedBg("#0D111A", "#5738BDF8", 18f, context)
setPadding(dp(context, 22), dp(context, 20), dp(context, 22), dp(context, 20))
}

root.addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
addView(TextView(context).apply {
text = "✓"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#34D399")); textSize = 17f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#2E10B981", "#7310B981", 10f, context)
layoutParams = LinearLayout.LayoutParams(dp(context, 38), dp(context, 38)).apply { marginEnd = dp(context, 12) }
})
addView(LinearLayout(context).apply {
orientation = LinearLayout.VERTICAL
layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
addView(TextView(context).apply { text = if (uploadedOnline) "Диагностика успешно отправлена" else "Диагностика сохранена на устройстве"; setTextColor(Color.parseColor("#FAFAFA")); textSize = 16f; typeface = Typeface.DEFAULT_BOLD })
addView(TextView(context).apply { text = if (uploadedOnline) "Отчёт передан команде ZEDI, а код скопирован в буфер обмена" else "Сервер временно недоступен — код и отчёт сохранены локально"; setTextColor(Color.parseColor("#94A3B8")); textSize = 12f })
})
})

root.addView(LinearLayout(context).apply {
orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
background = roundedBg("#131A29", "#2B364F", 12f, context)
setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 14); bottomMargin = dp(context, 12) }
// Width 0 with weight 1 gives the code all space not taken by the Copy label.
addView(TextView(context).apply { text = diagCode; setTextColor(Color.parseColor("#FBBF24")); textSize = 15f; typeface = Typeface.MONOSPACE; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
addView(TextView(context).apply {
text = "Копировать"; setTextColor(Color.parseColor("#38BDF8")); textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
setPadding(dp(context, 10), dp(context, 4), dp(context, 4), dp(context, 4))
// Copies again on demand, with the same clip label and text as on open, and confirms with a short
// toast.
setOnClickListener {
val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
cm.setPrimaryClip(ClipData.newPlainText("ZEDI Diagnostic ID", "Код диагностики ZEDI: $diagCode"))
Toast.makeText(context, "Код скопирован в буфер обмена", Toast.LENGTH_SHORT).show()
}
})
})

root.addView(TextView(context).apply {
text = "Мы понимаем, что у вас пошло что-то не так — мы с радостью поможем вам и решим ваши проблемы с запуском. Зайдите в телеграм-чат и напишите нам!\nОтправьте этот код обращения в чате — мы сразу откроем вашу диагностику!"
setTextColor(Color.parseColor("#CBD5E1")); textSize = 12.6f
setPadding(0, 0, 0, dp(context, 14))
})

root.addView(TextView(context).apply {
text = "Написать в Telegram-чат"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#FFFFFF")); textSize = 14.5f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#0284C7", "#38BDF8", 12f, context)
setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
// Dismisses first, then opens the chat; if opening fails, the URL toast appears after the dialog
// has already closed.
setOnClickListener { dialog.dismiss(); openExternalUrlSafe(context, "https://support-chat.example/join") }
})
root.addView(TextView(context).apply {
text = "Канал новостей"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#7DD3FC")); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
background = roundedBg("#132338", "#38BDF8", 11f, context)
setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
setOnClickListener { openExternalUrlSafe(context, "https://news-channel.example/join") }
})
root.addView(TextView(context).apply {
text = "Закрыть"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#94A3B8")); textSize = 13.5f
setPadding(0, dp(context, 12), 0, dp(context, 2))
setOnClickListener { dialog.dismiss() }
})

dialog.setContentView(android.widget.ScrollView(context).apply { addView(root) })
// This dialog uses 90% of the screen width: 1080 px gives 972.
dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
dialog.show()
}
}
