/*
 * Builds the explore block into the caller's vertical container. It adds, in order, a scrolling
 * row of diet chips, an optional Skillet hero card, a two-column grid of section cards and an
 * optional shopping list button. Counts and cover photos come only from the passed recipe list.
 * Tapping a chip or card opens SectionActivity with a "dieta" or "s" extra. The import card opens
 * ImportActivity, and the button opens ShoppingActivity.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/** Bloco de exploração: dietas, Skillet e secções. */
fun Activity.exploreSections(
    body: LinearLayout, all: List<Recipe>, shoppingButton: Boolean = true,
) {
    // Dietas
    text(tr("DIETAS", "DIETS"), size = 12f, color = 0xFFB9B2AD.toInt(), weight = 700).apply {
        letterSpacing = 0.06f; setPadding(0, 0, 0, dp(8))
    }.also { body.addView(it) }
    val dietRow = hbox(8)
    for (d in Store.DIETS) {
        // Diets with no recipes get no chip. If none match, the header and an empty scroll row are
        // still added.
        val n = all.count { d in it.diets }; if (n == 0) continue
        val chip = text("${dietName(d)} · $n", size = 14f, color = Color.WHITE, weight = 700)
            .apply {
                setPadding(dp(14), dp(10), dp(14), dp(10))
                bg(Store.dietColor(d), 20, ripple = true)
            }
        chip.setOnClickListener {
            // The raw diet key is passed, not the translated name from dietName.
            startActivity(Intent(this, SectionActivity::class.java).putExtra("dieta", d))
        }
        dietRow.addView(chip)
    }
    body.addView(hscroll(dietRow), lp().margins(this, bottom = 18))

    // Skillet
    val pans = all.filter { it.skillet }
    // The hero appears only when at least one recipe has skillet set.
    if (pans.isNotEmpty()) {
        val hero = FrameLayout(this).apply {
            bg(Store.SKILLET, 20); clipToOutline = true
            setOnClickListener {
                startActivity(Intent(this@exploreSections, SectionActivity::class.java)
                    .putExtra("s", "Skillet"))
            }
        }
        // The cover is the first skillet recipe that has a photo. Without one, the hero shows only
        // the red background, gradient and text.
        pans.firstOrNull { Images.hasPhoto(this, it) }?.let { ph ->
            hero.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.6f
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Child 0 is the ImageView added just above. The gradient and text are added after it,
            // so they draw on top. The image is decoded at full screen width because the hero
            // spans the row.
            Images.into(hero.getChildAt(0) as ImageView, ph,
                resources.displayMetrics.widthPixels)
        }
        // The dark bottom of the gradient keeps the white text readable over a bright photo.
        hero.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, 0xCC000000.toInt()))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        hero.addView(vbox(2).apply {
            setPadding(dp(18), 0, dp(18), dp(16))
            addView(text(tr("A ASSINATURA ${"Tachinho".uppercase()}",
                    "THE ${"Tachinho".uppercase()} SIGNATURE"), 11f, 0xFFF5E4E1.toInt(), 700).apply {
                letterSpacing = 0.08f
            })
            addView(text("Skillet", 30f, Color.WHITE, 800))
            addView(text("${tr("Tudo numa só frigideira", "Everything in one pan")} · " +
                    count(pans.size, "receita", "receitas", "recipe", "recipes"),
                13f, 0xFFE6DFDA.toInt()))
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        body.addView(hero, lp(MATCH_PARENT, dp(190)).margins(this, bottom = 18))
    }

    // Grelha 2×N de secções
    text(tr("SECÇÕES", "SECTIONS"), size = 12f, color = 0xFFB9B2AD.toInt(), weight = 700).apply {
        letterSpacing = 0.06f; setPadding(0, 0, 0, dp(8))
    }.also { body.addView(it) }
    // Skillet is always left out of the grid, even when the hero was skipped for lack of skillet
    // recipes.
    val visibleSections = Store.SECTIONS.filter { it != "Skillet" }
    val grid = vbox(10)
    // The sections are split into rows of two. For example, 5 sections give rows of 2, 2 and 1,
    // and the last row is filled by the import card.
    visibleSections.chunked(2).forEach { pair ->
        val row = hbox(10).apply { grid.addView(this, lp(MATCH_PARENT, dp(150))) }
        for (s in pair) {
            // A section with no recipes still gets a card, showing a zero count and no photo.
            val inS = all.filter { Store.inSection(it, s) }
            val card = FrameLayout(this).apply {
                bg(Store.sectionColor(s), 18); clipToOutline = true
                setOnClickListener {
                    startActivity(Intent(this@exploreSections, SectionActivity::class.java)
                        .putExtra("s", s))
                }
            }
            inS.firstOrNull { Images.hasPhoto(this, it) }?.let { ph ->
                card.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.55f
                }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // The decode width is dp(200), smaller than the hero's, since each card takes
                // about half the row.
                Images.into(card.getChildAt(0) as ImageView, ph, dp(200))
            }
            card.addView(View(this).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.TRANSPARENT, 0xB3000000.toInt()))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            card.addView(vbox(2).apply {
                setPadding(dp(14), 0, dp(14), dp(12))
                addView(text(sectionName(s), 18f, Color.WHITE, 800, maxLines = 2))
                addView(text(count(inS.size, "receita", "receitas", "recipe", "recipes"),
                    12f, 0xFFE6DFDA.toInt()))
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            // Zero width with weight 1 splits the row evenly between the two cards, or between a
            // card and the import card.
            row.addView(card, lp(0, MATCH_PARENT, 1f))
        }
        // Número ímpar de secções: a última linha fica completa com o cartão de importar
        if (pair.size == 1) row.addView(FrameLayout(this).apply {
            bg(0x1FFFFFFF, 18)
            setOnClickListener { startActivity(Intent(this@exploreSections, ImportActivity::class.java)) }
            addView(vbox(6).apply {
                gravity = Gravity.CENTER
                addView(icon(R.drawable.ic_plus, 28))
                addView(text(tr("Importar receita", "Import a recipe"),
                    14f, Color.WHITE, 700).apply {
                    gravity = Gravity.CENTER; setPadding(dp(8), 0, dp(8), 0)
                }, lp(WRAP_CONTENT, WRAP_CONTENT))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, lp(0, MATCH_PARENT, 1f))
    }
    body.addView(grid)

    // Callers pass false to leave the shopping list button out.
    if (shoppingButton) body.addView(text(tr("Lista de compras (várias receitas)",
            "Shopping list (several recipes)"), size = 15f, color = Color.WHITE, weight = 700).apply {
        setPadding(dp(16), dp(14), dp(16), dp(14)); bg(0x1FFFFFFF, 14, ripple = true)
        setOnClickListener { startActivity(Intent(this@exploreSections, ShoppingActivity::class.java)) }
    }, lp().margins(this, top = 14))
}
@JvmName("exploreSectionsOf") fun exploreSections(a: Activity, body: LinearLayout, all: List<Recipe>, shoppingButton: Boolean = true) =
    a.exploreSections(body, all, shoppingButton)
