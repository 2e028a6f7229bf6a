/*
 * Robolectric tests that drive the browsing screens through their visible texts and taps: search
 * with filter chips and the A–Z index, section and diet lists, and contributor ordering, following
 * and the own page. Every test starts from the state set by TestKit.fresh and TestKit.registered,
 * so the titles and counts asserted come from that data plus whatever the test saves with Store.
 * Screens are read through titles, so assertions made with lists also check display order.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Search, sections and diets, contributors. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    /**
     * Keeps, in screen order, each text that equals some stored recipe title, so labels, chips and
     * counts drop out; comparing with listOf checks order, while toSet ignores it.
     */
    private fun titles(a: Activity) = TestKit.texts(a).filter { t -> Store.all(app).any { it.title == t } }
    /**
     * Each pair becomes a string extra, setup() runs create, start and resume, and TestKit.idle
     * runs posted work before any assertion.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, String>) = Robolectric.buildActivity(T::class.java,
        Intent(app, T::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } }).setup().get().also { TestKit.idle() }

    @Test fun searchMatchesEveryWordWithoutAccentsAndCombinesFilters() {
        val a = open<SearchActivity>()
        val field = TestKit.views(a.window.decorView).filterIsInstance<EditText>().single()
        // Upper case without the accent still finds both sugar recipes, and a second word keeps
        // only the recipes that match both words.
        field.setText("ACUCAR")
        assertEquals(setOf("Bolo-rei", "Mousse de chocolate"), titles(a).toSet())
        assertTrue(TestKit.texts(a).contains("2 receitas em todas as secções"))
        field.setText("acucar chocolate"); assertEquals(listOf("Mousse de chocolate"), titles(a))
        // Words outside the titles also match: "vegano" here and "peixe" below find recipes whose
        // titles lack them.
        field.setText("vegano"); assertEquals(listOf("Sopa de legumes"), titles(a))
        // The query is cleared first so the three titles come from the Skillet and up-to-30-minute
        // chips alone; the next query is then combined with those chips.
        field.setText("")
        TestKit.tap(a, "Skillet"); TestKit.tap(a, "Até 30 min")
        assertEquals(setOf("Frango com limão na frigideira", "Bife de peru com cogumelos", "Bacalhau à Brás na frigideira"), titles(a).toSet())
        field.setText("peixe")
        assertEquals(listOf("Bacalhau à Brás na frigideira"), titles(a))
        assertTrue(TestKit.texts(a).contains("1 receita em todas as secções"))
        field.setText("lagosta")
        assertTrue(TestKit.texts(a).contains("Nada encontrado"))
        TestKit.tap(a, "Importar receita")
        assertEquals(ImportActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun exploreAndAzIndex() {
        val a = open<SearchActivity>()
        assertTrue(TestKit.texts(a).containsAll(listOf("Explorar", "DIETAS", "SECÇÕES")))
        // The expected order is the same titles sorted with a Portuguese collator, so accented
        // titles must sort as that collator sorts them.
        TestKit.tap(a, "A–Z · 8")
        assertEquals(titles(a).sortedWith(compareBy(java.text.Collator.getInstance(java.util.Locale("pt", "PT"))) { it }), titles(a))
        // A letter keeps only titles starting with it, and tapping a title starts an activity with
        // that recipe's id as the "id" extra.
        TestKit.tap(a, "B")
        assertEquals(listOf("Bacalhau à Brás na frigideira", "Bife de peru com cogumelos", "Bolo-rei"), titles(a))
        TestKit.tap(a, "Bolo-rei")
        assertEquals("bolo-rei", shadowOf(a).nextStartedActivity.getStringExtra("id"))
    }

    @Test fun sectionAndDietListsFilterByTypeAndMethod() {
        val a = open<SectionActivity>("s" to "Carne")
        assertTrue(TestKit.texts(a).contains("Frango, peru, vaca e porco · 3 receitas"))
        TestKit.tap(a, "Forno"); assertEquals(listOf("Almôndegas no forno"), titles(a))
        TestKit.tap(a, "Peru"); assertEquals(listOf("Bife de peru com cogumelos"), titles(a))
        assertFalse(TestKit.texts(a).contains("Forno"))
        val d = open<SectionActivity>("dieta" to "Vegetariano")
        assertTrue(TestKit.texts(d).contains("Em todas as secções · 4 receitas"))
        TestKit.tap(d, "Sopas"); assertEquals(listOf("Sopa de legumes"), titles(d))
        val none = open<SectionActivity>("dieta" to "Sem lactose")
        assertTrue(TestKit.texts(none).any { it.startsWith("Ainda não tens receitas com esta combinação.") })
    }

    /**
     * Finds the tappable row for a name: among clickable views that have click listeners, the last
     * one whose subtree holds a TextView with exactly that text, so the order TestKit.views
     * returns decides which nested match is used.
     */
    private fun row(a: Activity, name: String): View =
        TestKit.views(a.window.decorView).filter { it.isClickable && it.hasOnClickListeners() }
            .last { r -> TestKit.views(r).any { (it as? TextView)?.text == name } }

    @Test fun contributorsFollowedFirstThenByCount() {
        Store.saveImported(app, JSONObject().put("id", "minha-1").put("titulo", "Sopa minha").put("minha", true))
        val a = open<ContributorsActivity>()
        // A lambda, so it reads the screen again after each tap; the expected list puts followed
        // contributors first and the own entry last.
        val names = { TestKit.texts(a).filter { it in listOf("Rita Sousa", "Chef Tiago", "Ana Mar", "Eu (as minhas receitas)") } }
        assertEquals(listOf("Rita Sousa", "Chef Tiago", "Ana Mar", "Eu (as minhas receitas)"), names())
        assertEquals(3, TestKit.texts(a).count { it == "Seguir" })
        val ana = row(a, "Ana Mar")
        TestKit.views(ana).first { (it as? TextView)?.text == "Seguir" }.performClick(); TestKit.idle()
        // Following moves Ana Mar to the top, and Store reports the follow under the lower-case
        // key.
        assertEquals("Ana Mar", names().first()); assertTrue(Store.isFollowing(app, "ana mar"))
        assertTrue(TestKit.texts(a).contains("A seguir"))
        row(a, "Eu (as minhas receitas)").performClick()
        assertEquals("eu", shadowOf(a).nextStartedActivity.getStringExtra("autor"))
    }

    @Test fun contributorPageFollowsAndOwnPageWrites() {
        val a = open<ContributorActivity>("autor" to "chef tiago")
        assertTrue(TestKit.texts(a).containsAll(listOf("Chef Tiago", "Sopa de legumes", "Mousse de chocolate", "Bife de peru com cogumelos")))
        // The full-screen link is absent before following and is tapped below once following is
        // on.
        assertFalse(TestKit.texts(a).contains("Ver em ecrã inteiro"))
        TestKit.tap(a, "Seguir")
        assertEquals("Passaste a seguir Chef Tiago", ShadowToast.getTextOfLatestToast())
        assertTrue(TestKit.texts(a).contains("A seguir ✓"))
        TestKit.tap(a, "Ver em ecrã inteiro")
        assertEquals("De quem segues", shadowOf(a).nextStartedActivity.getStringExtra("tab"))
        assertTrue(Store.followedRecipes(app).all { it.author == "Chef Tiago" })
        val home = open<StartActivity>()
        assertTrue(TestKit.texts(home).contains("De quem segues"))
        // An own recipe with an author name makes that name the heading of the "eu" page, which
        // shows a write button and no follow button.
        Store.saveImported(app, JSONObject().put("id", "minha-1").put("titulo", "Sopa minha").put("minha", true).put("autor", "Ana Lima"))
        val me = open<ContributorActivity>("autor" to "eu")
        assertTrue(TestKit.texts(me).containsAll(listOf("Ana Lima", "Sopa minha", "Escrever uma receita")))
        assertFalse(TestKit.texts(me).any { it.startsWith("Seguir") })
        TestKit.tap(me, "Escrever uma receita")
        assertEquals(EditorActivity::class.java.name, shadowOf(me).nextStartedActivity.component?.className)
    }
}
