/*
 * Runs a recipe as a full-screen cooking session: onCreate loads the recipe named by the "id"
 * extra, builds a dark vertical layout and shows the first step. Every move between steps goes
 * through go(), which stops any countdown, resets the shared timer state (timer, left, running)
 * and calls render() to rebuild the whole screen for the current index. Steps with a duration get
 * a timer card whose views are stored in fields, so toggle() and the per-second ticks can refresh
 * them through updateTimer() without rebuilding the step. Finishing the last step swaps the
 * content for a completion screen and reports the dish to Stars.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * "Modo cozinhar" — step-by-step cooking mode.
 *
 *  - Keeps the screen on for the whole session.
 *  - Renders one step at a time with the ingredients it uses, large type,
 *    a segmented progress bar and a step counter.
 *  - Whenever a step mentions a duration, you get an inline countdown. When it hits
 *    zero the phone vibrates and the alarm sound plays.
 *  - On the last step, "Concluir" opens the completion screen, reports the dish to
 *    [Stars] and offers to photograph it.
 */
class CookActivity : Activity() {

    /**
     * The recipe being cooked; it is set once in onCreate, before anything reads it.
     */
    private lateinit var r: Recipe
    private lateinit var root: LinearLayout
    private lateinit var content: LinearLayout
    /**
     * Index into r.steps of the step on screen.
     */
    private var idx = 0
    /**
     * The one live countdown, if any; go, finished and onDestroy each cancel it so a stale
     * countdown never updates views that have been replaced.
     */
    private var timer: CountDownTimer? = null
    /**
     * Seconds left on the current step's countdown; it is 0 for steps without a duration and after
     * the countdown ends.
     */
    private var left = 0
    private var running = false

    // Views that the timer updates in place (so a tick doesn't rebuild the step).
    private lateinit var clockView: TextView
    /**
     * These fields are reassigned each time timerCard runs, so updateTimer always writes to the
     * views of the step being shown.
     */
    private lateinit var timerLabel: TextView
    private lateinit var timerBox: LinearLayout
    private lateinit var playIcon: ImageView

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // When no recipe is found the activity closes before building any layout.
        r = Store.find(this, intent.getStringExtra("id")) ?: run { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = vbox().apply { setBackgroundColor(0xFF17120F.toInt()); setPadding(dp(20), dp(20), dp(20), dp(24)) }
        content = vbox(20)
        root.addView(content, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        // The t and b values from the callback are added to the top and bottom padding, replacing
        // the padding set on the line above.
        edgeToEdge { t, b -> root.setPadding(dp(20), t + dp(12), dp(20), b + dp(16)) }

        // Always starts at the first step; r.steps[0] requires the recipe to have at least one
        // step.
        go(0)
    }

    /**
     * Cancelling first stops onTick and onFinish from running after the activity is gone.
     */
    override fun onDestroy() { timer?.cancel(); super.onDestroy() }

    // ---- step navigation ------------------------------------------------------------

    private fun go(i: Int) {
        // The old countdown is cancelled before idx changes, so it cannot keep ticking into the
        // new step's timer.
        timer?.cancel(); running = false
        idx = i
        // A new step starts with its full duration, or 0 when the text has no duration.
        left = Timers.fromStep(r.steps[idx]) ?: 0
        render()
    }

    private fun render() {
        // Each step is drawn from an empty container, so no views from the previous step remain.
        content.removeAllViews()
        val total = r.steps.size

        // Top bar: exit X, step counter, "screen on" hint.
        content.addView(hbox().apply {
            addView(roundButton(R.drawable.ic_close, tr("Fechar", "Close"), 0xFF2A221E.toInt()) { finish() })
            // For example, with idx 2 and 5 steps this reads "Step 3 of 5".
            addView(text(tr("Passo ${idx + 1} de $total", "Step ${idx + 1} of $total"), 14f, WHITE, 600).apply {
                gravity = Gravity.CENTER }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(tr("Ecrã ligado", "Screen on"), 12f, 0xFFBDB2AC.toInt()).apply {
                gravity = Gravity.END },
                LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        // Progress bar — segments up to the current step are white, the rest faint.
        content.addView(hbox(4).apply {
            // With idx 2 and 5 steps, segments 0 to 2 are white and segments 3 and 4 are faint.
            for (i in 0 until total) addView(View(this@CookActivity).apply {
                bg(if (i <= idx) WHITE else 0xFF3A302B.toInt(), 3)
            }, lp(0, dp(5), 1f))
        })

        // Step body: eyebrow, big step text, the ingredients involved.
        val card = vbox(14)
        val ingred = ingredientsFor(r.steps[idx])

        // The branches are checked in order, so in a one-step recipe, where 0 equals total - 1,
        // the first step is labelled as prep.
        card.addView(text((when (idx) {
            0 -> tr("Preparação", "Prep")
            total - 1 -> tr("Para servir", "To serve")
            else -> tr("Cozedura", "Cooking")
        }).uppercase(), 13f, 0xFFE8B4A8.toInt(), 600).apply { letterSpacing = 0.06f })

        // Big step text — the point of the screen, so it leads.
        card.addView(text(r.steps[idx], 28f, WHITE, 600).apply {
            setLineSpacing(0f, 1.22f); letterSpacing = -0.02f })

        // The chip row is added only when at least one ingredient matched the step text.
        if (ingred.isNotEmpty()) {
            card.addView(FlowLayout(this, dp(8)).apply {
                for (it in ingred) addView(text(it, 14f, WHITE).apply {
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    bg(0xFF2A221E.toInt(), 10) })
            })
        }
        // The step body scrolls; the timer and the buttons below stay pinned.
        content.addView(ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(card)
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Timer block — only when this step has a duration.
        Timers.fromStep(r.steps[idx])?.let { secs -> content.addView(timerCard(secs)) }

        // Navigation: Back · Next / Finish.
        content.addView(hbox(10).apply {
            // On the first step the Back label is dimmed and its click does nothing.
            addView(text(tr("Anterior", "Back"), 16f, if (idx > 0) WHITE else 0xFF4A3F39.toInt(), 700)
                .apply { gravity = Gravity.CENTER; bg(0, 27, 1, 0xFF4A3F39.toInt(), true)
                    setOnClickListener { if (idx > 0) go(idx - 1) } },
                lp(0, dp(54), 1f))
            val last = idx == total - 1
            addView(text(if (last) tr("Concluir · bom apetite", "Done · enjoy your meal") else tr("Próximo passo", "Next step"),
                16f, INK, 700).apply { gravity = Gravity.CENTER; bg(WHITE, 27, 0, 0, true)
                // On the last step the main button opens the completion screen instead of moving
                // past the end of r.steps.
                setOnClickListener { if (last) finished() else go(idx + 1) } },
                lp(0, dp(54), 2f))
        })
    }

    // ---- the countdown for a timed step ----------------------------------------------

    private fun timerCard(totalSecs: Int): View {
        timerBox = hbox().apply { setPadding(dp(16), dp(16), dp(16), dp(16)) }
        val copy = vbox(2).apply {
            timerLabel = text("", 13f, WHITE)
            clockView = text("", 44f, WHITE, 700).apply { setFontFeatureSettings("tnum") }
            addView(timerLabel); addView(clockView)
        }
        timerBox.addView(copy, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Reset
        timerBox.addView(FrameLayout(this).apply {
            bg(0x33FFFFFF, 26, 0, 0, true)
            contentDescription = tr("Repor temporizador", "Reset timer")
            setOnClickListener { timer?.cancel(); running = false; this@CookActivity.left = totalSecs; updateTimer(totalSecs) }
            addView(icon(R.drawable.ic_reset, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(52), dp(52)).margins(this, 0, 0, 8))

        // Play / pause
        val playBtn = FrameLayout(this).apply {
            bg(WHITE, 26, 0, 0, true)
            contentDescription = tr("Iniciar ou pausar", "Start or pause")
            setOnClickListener { toggle(totalSecs) }
        }
        playIcon = icon(R.drawable.ic_play, 22, INK).also {
            playBtn.addView(it, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)) }
        timerBox.addView(playBtn, LinearLayout.LayoutParams(dp(52), dp(52)))

        // Fresh from go, left equals totalSecs, so the card opens as "Timer · …" with the full
        // time on the clock.
        updateTimer(totalSecs)
        return timerBox
    }

    private fun toggle(totalSecs: Int) {
        // Pausing keeps left, so the next press resumes from the remaining seconds.
        if (running) { timer?.cancel(); running = false; updateTimer(totalSecs); return }
        // After a countdown has reached zero, pressing play starts again from the full duration.
        if (left <= 0) left = totalSecs
        running = true
        // For example, with 90 seconds left this counts down 90000 ms and ticks every 1000 ms.
        timer = object : CountDownTimer(left * 1000L, 1000L) {
            // The remaining time is rounded to the nearest second: 89990 ms gives (89990 + 500) /
            // 1000 = 90. Tick timing jitter therefore does not show a second too few.
            override fun onTick(ms: Long) { left = ((ms + 500) / 1000).toInt(); updateTimer(totalSecs) }
            override fun onFinish() {
                // Setting left to 0 makes updateTimer show the finished colour and label before
                // the alarm starts.
                left = 0; running = false; updateTimer(totalSecs); ring()
            }
        }.start()
        // This refreshes the label and the pause icon at once, before the first tick arrives.
        updateTimer(totalSecs)
    }

    private fun updateTimer(totalSecs: Int) {
        val done = left == 0
        timerBox.bg(if (done) 0xFFC2410C.toInt() else 0xFF2A221E.toInt(), 18)
        // The cases are checked in order: finished, then running, then untouched at full time, and
        // otherwise paused. For example, with totalSecs 300 and left 120, not running, the label
        // reads "Paused".
        timerLabel.text = when {
            done -> tr("Tempo! Passa ao passo seguinte", "Time! Move on to the next step")
            running -> tr("A contar · ", "Running · ") + Timers.label(totalSecs)
            left == totalSecs -> tr("Temporizador · ", "Timer · ") + Timers.label(totalSecs)
            else -> tr("Em pausa", "Paused")
        }
        clockView.text = Timers.clock(left)
        playIcon.setImageResource(if (running) R.drawable.ic_pause else R.drawable.ic_play)
    }

    private fun ring() {
        // Vibration and sound are wrapped separately, so a failure in one does not block the
        // other. The waveform alternates off and on times in milliseconds (buzz 400, pause 200,
        // buzz 400, pause 200, buzz 600), and -1 means it plays once.
        runCatching {
            val vm = getSystemService(VibratorManager::class.java)
            vm?.defaultVibrator?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400, 200, 600), -1)
            )
        }
        // System alarm tone, stopped after six seconds.
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val rt = RingtoneManager.getRingtone(this, uri)
            rt.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            rt.play()
            // The stop is posted through a view's handler, so it runs on the main thread 6000 ms
            // after playback starts.
            content.postDelayed({ rt.stop() }, 6000)
        }
    }

    // ---- ingredients involved in this step --------------------------------------------

    /** Pick the ingredients whose stem appears in the step text, scaled to the user's n. */
    private fun ingredientsFor(step: String): List<String> {
        // The requested serving count defaults to the recipe's own, which makes f equal 1. For
        // example, 6 requested for a 4-serving recipe gives f = 1.5.
        val n = intent.getIntExtra("n", r.servings).toDouble()
        val f = n / r.servings
        val low = step.lowercase()
        return r.allItems.mapNotNull { it ->
            val stem = it.name.lowercase().split(' ', ',', '(').firstOrNull { w -> w.length > 3 } ?: return@mapNotNull null
            // Only a prefix of the stem is matched, its length being the larger of 4 and the
            // stem's length minus 2. For example, "cebolas" (7 letters) becomes "cebol", which
            // also matches "cebola".
            if (low.contains(stem.take(maxOf(4, stem.length - 2)))) it else null
        }.take(6).map { "${qtyFor(it, f)} ${it.name.substringBefore(",").substringBefore("(")}".trim() }
    }

    // ---- completion -------------------------------------------------------------------

    private fun finished() {
        // The countdown is stopped before its views are removed below.
        timer?.cancel(); running = false
        content.removeAllViews()
        content.addView(hbox().apply {
            addView(roundButton(R.drawable.ic_close, tr("Fechar", "Close"), 0xFF2A221E.toInt()) { finish() })
        })
        val body = vbox(12).apply {
            addView(text(tr("MODO COZINHAR · CONCLUÍDO", "COOK MODE · DONE"), 12f, 0xFFB9B2AD.toInt(), 700)
                .apply { letterSpacing = 0.08f })
            addView(text(tr("Bom apetite!", "Enjoy your meal!"), 32f, WHITE, 800))
            addView(ImageView(this@CookActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                background = round(0xFF2A221E.toInt(), dpf(20f))
                outlineProvider = ViewOutlineProvider.BACKGROUND
                Images.into(this, r, resources.displayMetrics.widthPixels)
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)))
            addView(hbox(10).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Mascot for the recipe's section, when one exists.
                val mascot = ImageView(this@CookActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                // The mascot is added only when Mascots.section reports that one was set for this
                // section.
                if (Mascots.section(mascot, r.section)) addView(mascot,
                    LinearLayout.LayoutParams(dp(78), dp(110)))
                addView(text(tr("Ficou bonito? Tira uma foto ao teu prato e ganha 30 estrelas.",
                        "Looks good? Take a photo of your dish and earn 30 stars."), 15f, INK, 600, 4).apply {
                    setPadding(dp(14), dp(12), dp(14), dp(12)); bg(WHITE, 18)
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        // The body scrolls; the two buttons below stay pinned.
        content.addView(ScrollView(this).apply {
            isVerticalScrollBarEnabled = false; addView(body)
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(text("📷  " + tr("Fotografar o meu prato", "Photograph my dish"), 16f, WHITE, 800).apply {
            gravity = Gravity.CENTER; bg(0xFFD8462B.toInt(), 27, 0, 0, true)
            // The recipe screen is opened with the photo flag, and this activity then closes, so
            // going back does not return to cook mode.
            setOnClickListener { startActivity(Intent(this@CookActivity, RecipeActivity::class.java)
                .putExtra("id", r.id).putExtra("fotografar", true)); finish() }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)))
        content.addView(text(tr("Agora não", "Not now"), 16f, WHITE, 700).apply {
            gravity = Gravity.CENTER; bg(0, 27, 1, 0xFF4A3F39.toInt(), true)
            setOnClickListener { finish() }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)))

        // Stars is notified only after the completion screen has been built.
        Stars.onCooked(this, r)
    }
}
