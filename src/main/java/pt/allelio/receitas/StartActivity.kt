/*
 * Shows a feedback dialog with a one-to-five star row and a free-text box, then hands the result
 * to Store.sendFeedback tagged with the calling screen. The local score is shared by the star
 * click listeners and the send button, and paintStars repaints the row after each tap.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.random.Random

/** Formulário rápido para o utilizador dar a sua opinião sobre a app. */
fun feedback(ctx: Activity, screen: String) {
    // A score of 0 means no star has been chosen.
    var score = 0
    val box = ctx.vbox(gap = 12).apply { setPadding(ctx.dp(22), ctx.dp(8), ctx.dp(22), 0) }
    box.addView(ctx.text(tr("De 1 a 5, quanto gostas da app?", "From 1 to 5, how much do you like the app?"),
        14f, MUTED))

    val stars = hbox(ctx, gap = 4)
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
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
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

/*
 * Builds the home screen as one scrolling column and rebuilds its contents from stored data each
 * time the activity returns to the foreground. onCreate sets up the scroll view and insets once
 * and picks a single hero recipe with a photo. onResume sends an unregistered user to
 * registration, calls render to clear and refill the column, and may prompt for a gender. render
 * reads lists and counts from Store on every pass, so coming back from another screen shows fresh
 * numbers, while hero stays fixed for the life of the activity. Most taps start other activities,
 * several of them the main feed through openFeed with a tab name and an optional first recipe id.
 */

/**
 * The home screen.
 */
class StartActivity : Activity() {

    /**
     * The column that render empties and refills. It is assigned in onCreate, which always runs
     * before onResume calls render, so the lateinit is set by then.
     */
    private lateinit var body: LinearLayout
    /**
     * Null when no catalogue recipe has a photo. render then shows a plain button into the feed
     * instead of the hero card.
     */
    private var hero: Recipe? = null

    // One gender prompt at a time; the flag stops a revisit before the dialog answers from stacking a second one.
    private var asking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pick once and keep it: re-rendering on resume must not shuffle the hero out from under the reader.
        hero = Store.catalogue(this).filter { Images.hasPhoto(this, it) }.randomOrNull(Random(System.nanoTime()))
        val scroll = ScrollView(this).apply { setBackgroundColor(BG_DARK); isVerticalScrollBarEnabled = false }
        // Top padding starts at zero because the edge-to-edge callback below replaces it with the
        // inset plus 8dp. The 16dp sides and 28dp bottom match what that callback rebuilds, so
        // only the insets differ.
        body = vbox().apply { setPadding(dp(16), 0, dp(16), dp(28)) }
        scroll.addView(body)
        setContentView(scroll)
        // Content scrolls under the status bar; the inset keeps the first card clear of it while edge-to-edge.
        edgeToEdge { t, b -> body.setPadding(dp(16), t + dp(8), dp(16), dp(28) + b) }
        Store.flush(this)
    }

    /**
     * Back finishes this activity and every activity below it in the task that shares its
     * affinity, rather than returning to the screen that opened it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = finishAffinity()

    /**
     * Asks a registered user without a saved sex to pick one; the answer chooses the mascot.
     */
    private fun askGenderOnce() {
        // onResume calls this on every visit. Because the dialog cannot be cancelled, the prompt
        // keeps returning until a gender is saved.
        if (asking || !Store.registered(this) || Store.gender(this).isNotEmpty()) return
        // The dismiss listener clears this flag. It also runs after an item is picked, because
        // choosing a list item closes the dialog.
        asking = true
        // Each entry pairs the value to store with a function that returns its label. The labels
        // are built when the dialog opens.
        val genders = Store.GENDERS
        AlertDialog.Builder(this)
            .setTitle(tr("Sexo (escolhe a mascote; podes mudar no perfil)", "Sex (picks your mascot; you can change it in your profile)"))
            .setItems(genders.map { it.second() }.toTypedArray()) { _, which ->
                Store.setGender(this, genders[which].first)
                render() // the saved mascot shows up right away
            }
            .setOnDismissListener { asking = false }
            .setCancelable(false)
            .show()
    }

    /**
     * The in-app update prompt: offered, never forced. Touching Atualizar downloads and hands over to the Android
     * installer, which asks for confirmation.
     */
    private fun updateCard(info: Updater.Info): View {
        val card = vbox(6).apply {
            setPadding(dp(16), dp(14), dp(16), dp(14))
            bg(0xFFD8462B.toInt(), 20)
        }
        card.addView(text(tr("Há uma versão nova do PanYolk", "A new version of PanYolk is available") + " (${info.name})",
            16f, Color.WHITE, 800, 2))
        // Release notes are added only when they contain more than whitespace.
        if (info.notes.isNotBlank()) card.addView(text(info.notes, 14f, 0xFFFBE3DC.toInt(), 400, 4))
        val status = text(tr("Instala por cima: as tuas receitas e listas ficam.",
            "Installs over the current app: your recipes and lists stay."), 13f, 0xFFFBE3DC.toInt(), 400, 3)
        card.addView(status)
        val install = text(tr("Atualizar", "Update"), 15f, 0xFFD8462B.toInt(), 800, 1)
            .apply { gravity = Gravity.CENTER; bg(Color.WHITE, 22, 0, 0, true) }
        // Blocks repeat taps while a download runs. It belongs to this card, so the card built on
        // the next render starts with it false.
        var running = false
        install.setOnClickListener {
            if (running) return@setOnClickListener
            running = true
            // A non-negative pct shows as a percentage. A negative one is read as the end of the
            // download: it clears running and asks the user to confirm in the installer. The
            // second callback shows the message it receives and also clears running, so the button
            // works again.
            Updater.install(this@StartActivity, info, { pct ->
                status.text = if (pct >= 0) tr("A descarregar… $pct%", "Downloading… $pct%") else {
                    running = false
                    tr("Pronto. Confirma a instalação no ecrã do Android.", "Done. Confirm the install on the Android screen.")
                }
            }, { msg -> status.text = msg; running = false })
        }
        card.addView(install, lp(MATCH_PARENT, dp(44)).margins(this, top = 4))
        return card
    }

    override fun onResume() {
        super.onResume()
        // An unregistered user always lands on the registration form.
        if (!Store.registered(this)) startActivity(Intent(this, RegisterActivity::class.java))
        // render still runs right after registration is started, so the home screen is built
        // underneath when the user comes back.
        render()
        askGenderOnce()
        // Only registered users reach Stars.onOpen.
        if (Store.registered(this)) Stars.onOpen(this)
    }

    private fun render() {
        // Each pass starts from an empty column, so every section below is added once per render,
        // with counts read at this moment.
        body.removeAllViews()
        val recipes = Store.all(this)

        // Header: mascot, wordmark with greeting and stars, then import and profile buttons.
        val header = hbox(12).apply { setPadding(0, dp(6), 0, dp(16)) }
        // The mascot when one is available, the launcher icon otherwise.
        val brand = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // If Mascots.home accepts the image view, it gets a taller 44×76 dp slot. Otherwise
            // the round launcher icon fills a 44×44 dp square.
            if (Mascots.home(this)) header.addView(this, LinearLayout.LayoutParams(dp(44), dp(76)))
            else {
            setImageResource(R.mipmap.ic_launcher_round)
                header.addView(this, LinearLayout.LayoutParams(dp(44), dp(44)))
            }
        }
        val labels = vbox(2)
        labels.addView(ImageView(this).apply {
            setImageResource(R.drawable.wordmark)
            contentDescription = "PanYolk"
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_START
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)))
        // Only the first word of the profile name is used. A blank name gives the greeting without
        // a name.
        val name = Store.profileName(this).substringBefore(" ")
        labels.addView(text(
            if (name.isNotBlank()) tr("Olá, $name. O que cozinhamos hoje?", "Hi $name. What are we cooking today?")
            else tr("O que cozinhamos hoje?", "What are we cooking today?"),
            14f, 0xFFB9B2AD.toInt(), 400, 2
        ))
        // Stars and the friendly level, visible from the first screen; tapping opens the profile.
        val stars = Stars.total(this)
        // The level name comes from the star total, so both update together on each render.
        labels.addView(text("$stars ⭐ · ${Stars.level(stars).name}", 13f, 0xFFF2B33D.toInt(), 800, 1).apply {
            setOnClickListener { startActivity(Intent(this@StartActivity, RegisterActivity::class.java).putExtra("editar", true)) }
        })
        // Zero width with weight 1 lets the labels take all leftover width. This pushes the two
        // round buttons to the right edge.
        header.addView(labels, lp(0, WRAP_CONTENT, 1f))
        header.addView(roundButton(R.drawable.ic_plus, tr("Importar receita", "Import a recipe"), 0x1FFFFFFF) {
            startActivity(Intent(this, ImportActivity::class.java))
        })
        header.addView(roundButton(R.drawable.ic_user, tr("Perfil", "Profile"), 0x1FFFFFFF) {
            startActivity(Intent(this, RegisterActivity::class.java).putExtra("editar", true))
        })
        body.addView(header)

        // The update prompt sits right under the header; it is filled in when the updater reports a new version.
        val updateSlot = vbox(8)
        body.addView(updateSlot)
        // If the callback fires more than once for this slot, only the first call adds a card.
        // Each render creates a new slot, and removeAllViews drops the old card with it.
        Updater.check(this) { info ->
            if (updateSlot.childCount == 0)
                updateSlot.addView(updateCard(info), lp().margins(this, bottom = 14))
        }

        // Search: looks like a field but opens the search screen.
        val search = hbox(10).apply {
            setPadding(dp(16), 0, dp(16), 0)
            bg(0x1FFFFFFF, 24, 0, 0, true)
            contentDescription = tr("Pesquisar", "Search")
            setOnClickListener { startActivity(Intent(this@StartActivity, SearchActivity::class.java)) }
        }
        search.addView(icon(R.drawable.ic_search, 20, 0xFFB9B2AD.toInt()), LinearLayout.LayoutParams(dp(20), dp(20)))
        search.addView(text(tr("Receita, ingrediente, secção…", "Recipe, ingredient, section…"), 16f, 0xFF8C8681.toInt(), 400, 1), lp(0, WRAP_CONTENT, 1f))
        body.addView(search, lp(MATCH_PARENT, dp(50)).margins(this, bottom = 16))

        // The hero: one real recipe with its photo; without one, a plain button into the feed.
        val hero = this.hero
        if (hero != null) {
            body.addView(heroCard(hero), lp(MATCH_PARENT, dp(400)).margins(this, bottom = 14))
        } else {
            body.addView(pill(tr("Ver receitas para ti", "See recipes for you"), INK, Color.WHITE, size = 15f) {
                // null as the first recipe lets the feed choose its own starting point on the Para
                // ti tab.
                openFeed("Para ti", null)
            }, lp(WRAP_CONTENT, WRAP_CONTENT).margins(this, bottom = 14))
        }

        // Saved recipes and the shopping list.
        val quick = hbox(8)
        // Both counts are the list sizes at render time. They update on the next onResume, not
        // while this screen stays open.
        quick.addView(shortcut(R.drawable.ic_heart, tr("Guardadas", "Saved"), Store.favourites(this).size) { openFeed("Guardadas", null) }, lp(0, WRAP_CONTENT, 1f))
        quick.addView(shortcut(R.drawable.ic_bag, tr("Compras", "Shopping"), Store.basket(this).size) { startActivity(Intent(this, ShoppingActivity::class.java)) }, lp(0, WRAP_CONTENT, 1f))
        body.addView(quick, lp().margins(this, bottom = 8))
        // The user's own recipes and the imported ones.
        val editorial = hbox(8)
        editorial.addView(shortcut(R.drawable.ic_user, tr("As minhas", "My recipes"), Store.ownRecipes(this).size) {
            // The key eu stands for the user's own entry. The contributors row below filters out
            // the same key.
            startActivity(Intent(this, ContributorActivity::class.java).putExtra("autor", "eu"))
        }, lp(0, WRAP_CONTENT, 1f))
        editorial.addView(shortcut(R.drawable.ic_link, tr("Importadas", "Imported"), Store.importedAll(this).size) { openFeed("Importadas", null) }, lp(0, WRAP_CONTENT, 1f))
        body.addView(editorial, lp().margins(this, bottom = 10))

        // Write a new recipe in the editor.
        val write = hbox(8).apply {
            gravity = Gravity.CENTER
            bg(Color.WHITE, 24, 0, 0, true)
            setOnClickListener { startActivity(Intent(this@StartActivity, EditorActivity::class.java)) }
            addView(icon(R.drawable.ic_plus, 20, INK), LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(text(tr("Escrever uma receita", "Write a recipe"), 15f, INK, 700, 1))
        }
        body.addView(write, lp(MATCH_PARENT, dp(50)).margins(this, bottom = 26))

        // People who contribute, leaving out the user's own entry.
        val authorsHead = hbox()
        authorsHead.addView(text(tr("Contribuintes", "Contributors"), 24f, Color.WHITE, 800, 1).apply { letterSpacing = -0.02f }, lp(0, WRAP_CONTENT, 1f))
        authorsHead.addView(text(tr("Ver todos", "See all"), 14f, 0xFFF5E4E1.toInt(), 700).apply {
            setPadding(dp(8), dp(8), 0, dp(8)); setOnClickListener { startActivity(Intent(this@StartActivity, ContributorsActivity::class.java)) }
        })
        body.addView(authorsHead, lp().margins(this, bottom = 10))
        // Centred, with a ring around the avatars of followed contributors.
        val authorRow = hbox(14).apply { gravity = Gravity.TOP }
        // Shows at most twelve contributors, in the order Store returns them, after removing the
        // eu entry.
        for (a in Store.contributors(this).filter { it.key != "eu" }.take(12)) {
            val on = Store.isFollowing(this, a.key)
            val cell = vbox(6).apply { gravity = Gravity.CENTER_HORIZONTAL; isClickable = true
                setOnClickListener { startActivity(Intent(this@StartActivity, ContributorActivity::class.java).putExtra("autor", a.key)) } }
            val ring = avatar(this, a.name, 60)
            if (on) ring.bg(0xFFB83A26.toInt(), 30, 3, Color.WHITE)
            cell.addView(ring)
            // Two lines with a fixed width, so long names wrap instead of stretching the cell.
            cell.addView(text(a.name, 12f, Color.WHITE, 600, 2).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(76), WRAP_CONTENT))
            authorRow.addView(cell)
        }
        body.addView(hscroll(authorRow), lp().margins(this, bottom = 18))

        // A few recipes from followed contributors.
        val followed = Store.followedRecipes(this)
        // The whole section is left out when nothing is followed. Otherwise it shows at most four
        // rows followed by an 18dp spacer.
        if (followed.isNotEmpty()) {
            val followSection = hbox()
            followSection.addView(text(tr("De quem segues", "From people you follow"), 18f, Color.WHITE, 800, 1), lp(0, WRAP_CONTENT, 1f))
            followSection.addView(text(tr("Ver todas", "See all"), 14f, 0xFFF5E4E1.toInt(), 700).apply {
                setPadding(dp(8), dp(8), 0, dp(8)); setOnClickListener { openFeed("De quem segues", null) }
            })
            body.addView(followSection, lp().margins(this, bottom = 6))
            for (r in followed.take(4)) body.addView(recipeRow(r, true) {
                startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", r.id))
            })
            body.addView(View(this), lp(MATCH_PARENT, dp(18)))
        }

        // Category sections.
        body.addView(text(tr("Categorias", "Categories"), 24f, Color.WHITE, 800).apply {
            letterSpacing = -0.02f
            setPadding(0, 0, 0, dp(12))
        })
        // Categories are built from the full list read at the start of render.
        exploreSections(this, body, recipes, false)

        // Feedback card for testers, with the count of submissions still waiting to be sent.
        val beta = vbox(8).apply {
            setPadding(dp(18), dp(18), dp(18), dp(18))
            bg(0xFF2A2421.toInt(), 18)
        }
        beta.addView(text(tr("Estás a testar o PanYolk", "You are testing PanYolk"), 18f, Color.WHITE, 800))
        beta.addView(text(tr("Diz-nos o que funciona, o que falta e o que te irrita. Cada opinião conta.",
            "Tell us what works, what is missing and what bugs you. Every opinion counts."), 14f, 0xFFD9D2CD.toInt()).apply { setLineSpacing(0f, 1.25f) })
        beta.addView(hbox(8).apply {
            gravity = Gravity.CENTER; bg(Color.WHITE, 22, 0, 0, true)
            setOnClickListener { feedback(this@StartActivity, "Início") }
            addView(icon(R.drawable.ic_chat, 18, INK), LinearLayout.LayoutParams(dp(18), dp(18)))
            addView(text(tr("Dar a minha opinião", "Give my feedback"), 15f, INK, 700))
        }, lp(MATCH_PARENT, dp(46)).margins(this, top = 6))
        // The line appears only for a positive count. count gets the Portuguese and English
        // singular and plural forms, and the server suffix is appended after it.
        val pending = Store.pending(this)
        if (pending > 0) beta.addView(text(count(pending,
            "envio à espera", "envios à espera",
            "item waiting", "items waiting") + tr(" de ligação ao servidor.", " for a server connection."), 12f, 0xFF8C8681.toInt()))
        body.addView(beta, lp().margins(this, top = 22))
    }

    /**
     * Tapping the card and tapping its pill do the same thing: both open the Para ti tab starting
     * at this recipe's id.
     */
    private fun heroCard(r: Recipe): View {
        val card = FrameLayout(this).apply {
            bg(Store.sectionColor(r.section), 22)
            // Clips the photo and gradient to the outline of the rounded background, so their
            // corners match the card's.
            clipToOutline = true
            contentDescription = tr("Receitas para ti, a começar por ", "Recipes for you, starting with ") + r.title
            setOnClickListener { openFeed("Para ti", r.id) }
        }
        val photo = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        card.addView(photo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The photo is requested at the screen's width in pixels, since the card spans the column.
        Images.into(photo, r, resources.displayMetrics.widthPixels)
        // A darkening fade towards the bottom keeps the text legible over any photograph.
        card.addView(View(this).apply {
            // Three evenly spaced stops. Alpha rises from 0x00 at the top to 0x66 at the middle
            // and 0xE6 at the bottom, so the top of the photo stays clear.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0x66000000, 0xE6000000.toInt())
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // There is no top padding, because this block is anchored to the card's bottom edge.
        val copy = vbox(8).apply { setPadding(dp(18), 0, dp(18), dp(18)) }
        copy.addView(text(tr("PARA TI · DESLIZA PARA CIMA", "FOR YOU · SWIPE UP"), 12f, 0xFFF5E4E1.toInt(), 700).apply { letterSpacing = 0.08f })
        copy.addView(text(r.title, 28f, Color.WHITE, 800, 3).apply {
            letterSpacing = -0.02f
            setShadowLayer(8f, 0f, 1f, 0x66000000)
        })
        // Each fact is kept only when positive. For example, 30 minutes, 0 kcal and a cost give
        // two parts joined by a middle dot, and all zeros give an empty string.
        val meta = listOfNotNull(
            r.totalMin.takeIf { it > 0 }?.let { minutes(it) },
            r.kcal.takeIf { it > 0 }?.let { "$it kcal" },
            r.costServing.takeIf { it > 0 }?.let { tr("${eur(it)} por porção", "${eur(it)} per serving") }
        ).joinToString(" · ")
        // An empty meta string adds no line, so the gap between title and pill does not grow.
        if (meta.isNotEmpty()) copy.addView(text(meta, 14f, 0xFFEDE7E3.toInt(), 400, 2))
        copy.addView(
            pill(tr("Ver receitas", "See recipes"), INK, Color.WHITE, size = 15f) {
                openFeed("Para ti", r.id)
            },
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(this, top = 4)
        )
        // Gravity.BOTTOM places the text over the darkest part of the gradient.
        card.addView(copy, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        return card
    }

    // A tile with an icon, a label and a count.
    private fun shortcut(res: Int, label: String, qty: Int, onClick: () -> Unit) =
        vbox(6).apply {
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(14), dp(6), dp(14))
            bg(0x1FFFFFFF, 16, 0, 0, true)
            // Screen readers hear the label with the count, for example "Saved: 3".
            contentDescription = "$label: $qty"
            setOnClickListener { onClick() }
            addView(icon(res, 22), LinearLayout.LayoutParams(dp(22), dp(22)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(text(label, 13f, Color.WHITE, 700, 1).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(text(qty.toString(), 12f, 0xFFB9B2AD.toInt(), 400, 1).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

    /** Opens the main feed on the given tab, optionally starting at the given recipe. */
    private fun openFeed(tab: String, first: String?) {
        // first may be null. putExtra still adds the key with a null value, so the feed must
        // handle a missing starting recipe.
        startActivity(Intent(this, MainActivity::class.java).putExtra("tab", tab).putExtra("first", first))
    }
}
