/*
 * Shows a feedback dialog with a one-to-five star row and a free-text box, then hands the result
 * to Store.sendFeedback tagged with the calling screen. The local score is shared by the star
 * click listeners and the send button, and paintStars repaints the row after each tap.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** Formulário rápido para o utilizador dar a sua opinião sobre a app. */
fun feedback(a: Activity, screen: String) {
    val ctx = a
    // A score of 0 means no star has been chosen.
    var score = 0
    val box = ctx.vbox(gapDp = 12).apply { setPadding(ctx.dp(22), ctx.dp(8), ctx.dp(22), 0) }
    box.addView(ctx.text(tr("De 1 a 5, quanto gostas da app?", "From 1 to 5, how much do you like the app?"),
        14f, 0xFF5F5A55.toInt()))

    val stars = hbox(ctx, gapDp = 4)
    for (i in 1..5) {
        stars.addView(ctx.text("★", 32f, 0xFFCFC9C2.toInt()).apply {
            contentDescription = tr("$i de 5", "$i of 5")
            // Tapping star i sets score to i and paints the first i stars gold; tapping the third
            // star lights indices 0 to 2.
            setOnClickListener { score = i; paintStars(stars, score) }
        })
    }
    box.addView(stars)

    val says = EditText(ctx).apply {
        hint = tr("O que achaste? O que mudavas?", "What did you think? What would you change?")
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3; maxLines = 8; gravity = Gravity.TOP
    }
    box.addView(says)

    AlertDialog.Builder(ctx)
        .setTitle(tr("A tua opinião", "Your feedback"))
        .setView(box)
        .setPositiveButton(tr("Enviar", "Send")) { _, _ ->
            val msg = says.text.toString().trim()
            // With no text and no stars nothing is sent, yet the dialog still closes as
            // AlertDialog buttons do by default.
            if (msg.isEmpty() && score == 0) return@setPositiveButton
            Store.sendFeedback(ctx, msg, score, screen)
            Stars.onFeedback(ctx)
            // The thank-you text depends on whether a server URL is set.
            val c = if (Store.serverUrl(ctx).isBlank())
                tr("Obrigado! Guardei a opinião e envio-a quando o servidor estiver ligado.",
                   "Thanks! I saved your feedback and will send it when the server is connected.")
            else tr("Obrigado pela opinião!", "Thanks for your feedback!")
            toast(ctx, c)
        }
        .setNegativeButton(tr("Cancelar", "Cancel"), null)
        .show()
}

/**
 * Colours children with index below n gold and the rest grey; every child is cast to TextView.
 */
private fun paintStars(stars: ViewGroup, n: Int) {
    for (i in 0 until stars.childCount) {
        (stars.getChildAt(i) as TextView).setTextColor(if (i < n) 0xFFE0A100.toInt() else 0xFFCFC9C2.toInt())
    }
}
