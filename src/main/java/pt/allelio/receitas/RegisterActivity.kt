/*
 * Builds a scrolling form in code that registers a new profile or, when started with the editar
 * extra, edits the existing one. Name and email start from the stored profile, falling back to
 * drafts saved before a language switch. Cooking frequency and gender are chip rows: their choice
 * is held in cooks and gender and recoloured by paint and paintG. Picking another language stores
 * it, resets caches and recreates the activity. The submit button checks name and email, writes
 * both choices, calls Store.register and finishes.
 */
package pt.allelio.receitas

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class RegisterActivity : Activity() {

    /**
     * Holds the raw option string, not its display text. Empty leaves every chip unselected.
     */
    private var cooks = ""
    private var gender = ""
    // Opened with "editar" to change an existing profile instead of registering.
    private val edit by lazy { intent.getBooleanExtra("editar", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! relies on the non-null default being returned when the key is missing.
        cooks = Store.prefs(this).getString("cozinha", "")!!
        gender = Store.gender(this)
        val sv = ScrollView(this).apply { setBackgroundColor(Color.WHITE) }
        val col = vbox(this, 14).apply { setPadding(dp(24), dp(24), dp(24), dp(32)) }
        sv.addView(col)

        col.addView(ImageView(this).apply { setImageResource(R.mipmap.ic_launcher_round) },
            LinearLayout.LayoutParams(dp(72), dp(72)))
        col.addView(text(
            if (edit) tr("O teu perfil", "Your profile") else tr("Bem-vindo ao PanYolk", "Welcome to PanYolk"),
            28f, INK, weight = 800
        ).apply { letterSpacing = -0.02f })

        if (edit) col.addView(Stars.profileCard(this))
        col.addView(text(
            if (edit) tr("Podes mudar o nome ou o email quando quiseres.", "You can change your name or email at any time.")
            else tr("Estás entre as primeiras pessoas a experimentar a app. Regista-te para podermos ouvir a tua opinião e avisar-te das novidades.",
                "You are one of the first people to try the app. Sign up so we can hear your feedback and tell you what is new."),
            15f, MUTED
        ).apply { setLineSpacing(0f, 1.3f) })

        // A draft carried in the intent by a language switch while editing comes first. Otherwise
        // a stored profile name wins, and the draft only fills a blank one. Email works the same way.
        val name = field(tr("Nome", "Name"), intent.getStringExtra("rascunho_nome") ?: Store.profileName(this).ifBlank { Store.prefs(this).getString("rascunho_nome", "")!! }, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val email = field("Email", intent.getStringExtra("rascunho_email") ?: Store.profileEmail(this).ifBlank { Store.prefs(this).getString("rascunho_email", "")!! }, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        col.addView(label(tr("Nome", "Name"))); col.addView(name, lp(MATCH_PARENT, dp(52)))
        col.addView(label("Email")); col.addView(email, lp(MATCH_PARENT, dp(52)))

        col.addView(label(tr("Quanto cozinhas?", "How often do you cook?")))
        val flow = FlowLayout(this, dp(8))
        // These strings are what gets stored and compared in paint, while cookName only supplies
        // what is shown. Changing them would stop saved values from matching.
        val cookOpts = listOf("Todos os dias", "Algumas vezes por semana", "Raramente")
        cookOpts.forEach { opt ->
            flow.addView(text(cookName(opt), 14f, INK, weight = 600).apply {
                setPadding(dp(14), dp(10), dp(14), dp(10))
                // The choice lives only in cooks until the button saves it, so leaving without
                // saving drops it.
                setOnClickListener { cooks = opt; paint(flow, cookOpts, this@RegisterActivity) }
            })
        }
        // Highlights the stored choice before any tap.
        paint(flow, cookOpts, this)
        col.addView(flow)

        col.addView(label(tr("Sexo", "Sex")))
        val gflow = FlowLayout(this, dp(8))
        // second() runs once per build, so the labels stay fixed until a language switch recreates
        // the activity.
        val gopts = Store.GENDERS.map { it.first to it.second() }
        gopts.forEach { (id, optLabel) ->
            gflow.addView(text(optLabel, 14f, INK, weight = 600).apply {
                setPadding(dp(14), dp(10), dp(14), dp(10))
                // Unlike the cooking choice, gender is written to preferences on every tap.
                setOnClickListener { gender = id; Store.prefs(this@RegisterActivity).edit().putString("genero", id).apply(); paintG(gflow, gopts, this@RegisterActivity) }
            })
        }
        paintG(gflow, gopts, this)
        col.addView(gflow)

        col.addView(label(tr("Língua · Language", "Language · Língua")))
        val langOpts = listOf(
            "auto" to tr("Do telemóvel", "Phone default"),
            "pt" to "Português", "en" to "English"
        )
        val langRow = FlowLayout(this, dp(8))
        // Colours are set once here with no repaint, because choosing a different language
        // recreates the activity anyway.
        val cur = Lang.choice(this)
        langOpts.forEach { (id, langLabel) ->
            val sel = id == cur
            langRow.addView(text(langLabel, 14f, if (sel) Color.WHITE else INK, weight = 600).apply {
                setPadding(dp(14), dp(10), dp(14), dp(10))
                bg(if (sel) 0xFF8A5650.toInt() else SOFT, 18, ripple = true)
                // Tapping the language already in use does nothing.
                setOnClickListener { if (id != cur) {
                    // Recreating the activity in the new language would lose the draft,
                    // so keep what has been typed before switching. Edits to a saved profile ride
                    // in the intent, and reach the profile only through Guardar.
                    if (!edit) Store.prefs(this@RegisterActivity).edit()
                        .putString("rascunho_nome", name.text.toString())
                        .putString("rascunho_email", email.text.toString()).apply()
                    else intent.putExtra("rascunho_nome", name.text.toString())
                        .putExtra("rascunho_email", email.text.toString())
                    Store.prefs(this@RegisterActivity).edit().putString("lingua", id).apply()
                    // The choice is saved first, then Lang and the caches are reset, so the
                    // recreated activity builds with the new language.
                    Lang.init(this@RegisterActivity); Store.resetCache(); Images.clear()
                    recreate()
                } }
            })
        }
        col.addView(langRow)

        // Starts empty and shows the message of the first failing check.
        val err = text("", 13f, 0xFFB42318.toInt())
        col.addView(err)

        val go = text(if (edit) tr("Guardar", "Save") else tr("Entrar", "Start"), 16f, Color.WHITE, weight = 700).apply {
            gravity = Gravity.CENTER
            bg(0xFF8A5650.toInt(), 27, ripple = true)
            setOnClickListener {
                val n = name.text.toString().trim()
                val e = email.text.toString().trim()
                when {
                    // Checks run in order, so a one-letter name is reported even when the email is
                    // also bad.
                    n.length < 2 -> err.text = tr("Escreve o teu nome.", "Please write your name.")
                    !Patterns.EMAIL_ADDRESS.matcher(e).matches() -> err.text = tr("Esse email não parece certo.", "That email does not look right.")
                    else -> {
                        // Both choices are written again so the saved state matches what is on
                        // screen when registering.
                        Store.prefs(this@RegisterActivity).edit().putString("cozinha", cooks).apply()
                        Store.prefs(this@RegisterActivity).edit().putString("genero", gender).apply()
                        Store.register(this@RegisterActivity, n, e, cooks)
                        toast(this@RegisterActivity,
                            if (edit) tr("Perfil guardado", "Profile saved")
                            else tr("Bem-vindo, ", "Welcome, ") + n.substringBefore(" ") + "!")
                        finish()
                    }
                }
            }
        }
        col.addView(go, lp(MATCH_PARENT, dp(54)).margins(this, top = 4))
        col.addView(text(
            tr("O nome e o email ficam só com a equipa do PanYolk, para falarmos contigo sobre a app. Não há palavra-passe nem publicidade. Para apagares os teus dados, usa Dar a minha opinião no Início.",
                "Your name and email stay with the PanYolk team only, so we can talk to you about the app. No password, no ads. To delete your data, use Give my feedback on Home."),
            12f, MUTED
        ).apply { setLineSpacing(0f, 1.3f) })

        setContentView(sv)
        // The callback adds the top and bottom values to the same base padding col was created
        // with, keeping the content clear of the system bars.
        edgeToEdge(this, true) { t, b -> col.setPadding(dp(24), t + dp(24), dp(24), dp(32) + b) }
    }

    private fun paint(flow: FlowLayout, opts: List<String>, a: RegisterActivity) {
        for (i in 0 until flow.childCount) {
            // Assumes the chips were added in the same order as opts, so child i is option i.
            val sel = opts[i] == a.cooks
            (flow.getChildAt(i) as TextView).apply {
                setTextColor(if (sel) Color.WHITE else INK)
                bg(if (sel) 0xFF8A5650.toInt() else SOFT, 18, ripple = true)
            }
        }
    }

    private fun paintG(flow: FlowLayout, opts: List<Pair<String, String>>, a: RegisterActivity) {
        for (i in 0 until flow.childCount) {
            // Matches on the id in first, not the shown label.
            val sel = opts[i].first == a.gender
            (flow.getChildAt(i) as TextView).apply {
                setTextColor(if (sel) Color.WHITE else INK)
                bg(if (sel) 0xFF8A5650.toInt() else SOFT, 18, ripple = true)
            }
        }
    }

    // Before registering, back leaves the app instead of returning into it.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Editing, or an already registered user, gets normal back. Otherwise finishAffinity
        // closes the whole task, not just this screen.
        if (edit || Store.registered(this)) super.onBackPressed() else finishAffinity()
    }

    private fun label(t: String) = text(t, 13f, MUTED, weight = 700)
    private fun field(hint: String, value: String, type: Int) = EditText(this).apply {
        // setSingleLine keeps the Enter key from adding line breaks. The height comes from the
        // caller's layout params.
        this.hint = hint; setText(value); inputType = type; setSingleLine(true)
        textSize = 16f; setTextColor(INK); setHintTextColor(0xFF8C8681.toInt())
        setPadding(dp(14), 0, dp(14), 0); bg(SOFT, 14)
    }
}
