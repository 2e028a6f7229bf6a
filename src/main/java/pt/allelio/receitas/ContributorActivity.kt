/*
 * Shows one contributor's page, identified by the "autor" extra. onCreate builds a padded scroll
 * container once, and every onResume calls render, which clears it and rebuilds everything from
 * Store. That way the follow state and the recipe list are current after coming back from the
 * editor, a recipe or MainActivity. The key "eu" switches to own-profile mode, which shows the
 * stored profile name and a write button instead of a follow toggle. The avatar helper at the end
 * is also used by ContributorsActivity.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Página de um contribuinte: cabeçalho com avatar, botão para seguir (ou para escrever uma
 * receita, se for o próprio utilizador) e a lista das suas receitas.
 */
class ContributorActivity : Activity() {
    private lateinit var body: LinearLayout
    private lateinit var key: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the activity finishes at once and returns before any view is built.
        key = intent.getStringExtra("autor") ?: run { finish(); return }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(BG_DARK); isVerticalScrollBarEnabled = false
        }
        body = vbox().apply { setPadding(dp(16), 0, dp(16), dp(28)) }
        scroll.addView(body)
        setContentView(scroll)
        // setPadding replaces all four sides, so the callback repeats the horizontal and base
        // values and adds the top and bottom insets to them.
        edgeToEdge { top, bottom ->
            body.setPadding(dp(16), top + dp(8), dp(16), dp(28) + bottom)
        }
    }

    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Clearing first keeps repeated renders, from onResume or a follow toggle, from stacking
        // duplicate views.
        body.removeAllViews()
        // A null contributor is handled throughout: the key is shown as the name, and the recipe
        // count is zero.
        val c = Store.contributor(this, key)
        // "eu" é o próprio utilizador
        val mine = key == "eu"

        body.addView(hbox().apply {
            setPadding(0, dp(6), 0, dp(18))
            addView(roundButton(R.drawable.ic_back, tr("Voltar", "Back"), 0x1FFFFFFF) { finish() })
        })

        body.addView(vbox(10).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // In own mode the avatar initial comes from the profile name, or from "Eu"/"Me" when
            // that name is blank.
            addView(avatar(this@ContributorActivity, if (mine) Store.profileName(this@ContributorActivity)
                .ifBlank { tr("Eu", "Me") } else (c?.name ?: key), 88))
            addView(text(
                if (mine) Store.profileName(this@ContributorActivity)
                    .ifBlank { tr("As minhas receitas", "My recipes") } else (c?.name ?: key),
                26f, Color.WHITE, 800, 2).apply { gravity = Gravity.CENTER })
            val n = (c?.recipes ?: emptyList()).size
            // The platform is appended after a middle dot only when it is non-null, e.g. "3
            // receitas · X".
            addView(text(count(n, "receita", "receitas", "recipe", "recipes") +
                (c?.platform?.let { " · $it" } ?: ""),
                14f, 0xFFB9B2AD.toInt()).apply { gravity = Gravity.CENTER })
            if (mine) {
                addView(pill(tr("Escrever uma receita", "Write a recipe"), INK, Color.WHITE, size = 15f) {
                    startActivity(Intent(this@ContributorActivity, EditorActivity::class.java))
                })
            } else {
                val on = Store.isFollowing(this@ContributorActivity, key)
                addView(pill(tr(if (on) "A seguir ✓" else "Seguir", if (on) "Following ✓" else "Follow"),
                    if (on) Color.WHITE else INK, if (on) 0 else Color.WHITE,
                    if (on) 0x66FFFFFF else 0, 15f) {
                    // toggleFollow returns the new state, which picks the toast text. render then
                    // redraws the pill with the new colours and label.
                    val now = Store.toggleFollow(this@ContributorActivity, key)
                    toast(this@ContributorActivity, if (now)
                        tr("Passaste a seguir ", "Now following ") + (c?.name ?: key)
                    else tr("Deixaste de seguir", "Unfollowed"))
                    render()
                })
            }
        }, lp().margins(this, bottom = 18))

        val rs = c?.recipes ?: emptyList()
        if (rs.isNotEmpty()) {
            // The button opens MainActivity on the tab named in the "tab" extra. For another
            // contributor it stays hidden until the user follows them.
            body.addView(pill(tr("Ver em ecrã inteiro", "View full screen"), Color.WHITE, 0, 0x40FFFFFF) {
                startActivity(Intent(this, MainActivity::class.java)
                    .putExtra("tab", if (mine) "As minhas receitas" else "De quem segues"))
            }.also { it.visibility = if (!mine && !Store.isFollowing(this, key)) View.GONE else View.VISIBLE },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).margins(this, bottom = 8))
        }
        for (r in rs) body.addView(recipeRow(this, r, true) { open(r) })

        // The empty message depends on the mode. In own mode it tells the user that written
        // recipes will appear here.
        if (rs.isEmpty()) body.addView(text(
            if (mine) tr("Ainda não escreveste receitas. As que escreveres ficam aqui.",
                "You have not written any recipes yet. The ones you write will appear here.")
            else tr("Sem receitas.", "No recipes."),
            15f, 0xFFB9B2AD.toInt()).also { it.gravity = Gravity.CENTER })
    }

    private fun open(r: Recipe) {
        // Pending recipes go to ImportActivity and the rest to RecipeActivity, both passed by id.
        if (r.pending) startActivity(Intent(this, ImportActivity::class.java).putExtra("id", r.id))
        else startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", r.id))
    }
}

/** Avatar circular com a inicial do nome. */
fun avatar(ctx: Context, name: String, sizeDp: Int): TextView {
    val colours = intArrayOf(0xFFB83A26.toInt(), 0xFF8A5650.toInt(), 0xFF3E6B4A.toInt(),
        0xFF2F5D8A.toInt(), 0xFF7A4A1E.toInt(), 0xFF6D28D9.toInt(), 0xFF8A2E4E.toInt())
    // Takes the first letter or digit after trimming and uppercases it, e.g. "  ana" gives "A". An
    // empty or symbol-only name gives "?".
    val initial = name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
    // The size is 42% of sizeDp, divided by the font scale only when that scale exceeds 1. For
    // example, 88 gives 36.96, or about 28.4 at fontScale 1.3, and stays 36.96 at 0.85.
    return ctx.text(initial, sizeDp * 0.42f / ctx.resources.configuration.fontScale.coerceAtLeast(1f),
        Color.WHITE, 800).apply {
        gravity = Gravity.CENTER
        // Lowercasing the name before hashing gives "Ana" and "ana" the same colour. floorMod
        // keeps the index in 0..6 even for negative hashes.
        bg(colours[Math.floorMod(name.lowercase().hashCode(), colours.size)], sizeDp / 2)
        layoutParams = LinearLayout.LayoutParams(ctx.dp(sizeDp), ctx.dp(sizeDp))
        contentDescription = name
    }
}
@JvmName("avatarOf") fun Context.avatar(name: String, sizeDp: Int) = avatar(this, name, sizeDp)
