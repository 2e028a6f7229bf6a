/*
 * Lists every contributor from Store as a tappable row that opens ContributorActivity with the
 * contributor's key in the "autor" extra. Each row shows an avatar, the name, the recipe count
 * with the platform, and a follow pill for everyone except the "eu" entry. As on the
 * single-contributor page, the scroll container is built once and render rebuilds it on every
 * onResume. That way follow changes made on a contributor's page show up on return.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Lista de todos os contribuintes, com um botão para seguir cada um.
 */
class ContributorsActivity : Activity() {
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(BG_DARK); isVerticalScrollBarEnabled = false
        }
        body = vbox().apply { setPadding(dp(16), 0, dp(16), dp(28)) }
        scroll.addView(body)
        setContentView(scroll)
        // All four padding sides are set again here because setPadding replaces them, with the
        // system-bar insets added at top and bottom.
        edgeToEdge { top, bottom ->
            body.setPadding(dp(16), top + dp(8), dp(16), dp(28) + bottom)
        }
    }

    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // render runs again after every toggle, so the old rows must be removed first.
        body.removeAllViews()
        body.addView(hbox(gap = 12).apply {
            setPadding(0, dp(6), 0, dp(14))
            addView(roundButton(R.drawable.ic_back, tr("Voltar", "Back"), 0x1FFFFFFF) { finish() })
            addView(text(tr("Contribuintes", "Contributors"), 24f, Color.WHITE, 800, 1),
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        body.addView(text(tr(
            "Quem cria as receitas da app. Segue quem gostas para veres as receitas dessas pessoas no Início.",
            "The people behind the recipes. Follow the ones you like to see their recipes on Home."),
            14f, 0xFFB9B2AD.toInt()).apply { setLineSpacing(0f, 1.25f); setPadding(0, 0, 0, dp(12)) })

        // Rows follow the order Store.contributors returns.
        for (c in Store.contributors(this)) {
            val row = hbox(gap = 12).apply {
                setPadding(0, dp(10), 0, dp(10)); isClickable = true
                setOnClickListener {
                    // The extra name must match the one ContributorActivity reads, or that screen
                    // closes immediately.
                    startActivity(Intent(this@ContributorsActivity, ContributorActivity::class.java)
                        .putExtra("autor", c.key))
                }
            }
            // The user's own entry takes its initial from the profile name, falling back to
            // "Eu"/"Me".
            row.addView(avatar(this, if (c.key == "eu") Store.profileName(this)
                .ifBlank { tr("Eu", "Me") } else c.name, 48))
            row.addView(vbox(2).apply {
                addView(text(
                    if (c.key == "eu") tr("Eu (as minhas receitas)", "Me (my recipes)") else c.name,
                    16f, Color.WHITE, 700, 1))
                addView(text(
                    "${count(c.recipes.size, "receita", "receitas", "recipe", "recipes")} · ${c.platform}",
                    13f, 0xFFB9B2AD.toInt(), 400, 1))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The user cannot follow themselves, so the "eu" row gets no pill.
            if (c.key != "eu") {
                val on = Store.isFollowing(this, c.key)
                row.addView(pill(tr(if (on) "A seguir" else "Seguir", if (on) "Following" else "Follow"),
                    if (on) Color.WHITE else INK, if (on) 0 else Color.WHITE,
                    if (on) 0x66FFFFFF else 0, 13f) {
                    // The returned state is not needed here, because render rebuilds every pill
                    // from Store.isFollowing.
                    Store.toggleFollow(this@ContributorsActivity, c.key)
                    render()
                })
            }
            body.addView(row)
        }
    }
}
