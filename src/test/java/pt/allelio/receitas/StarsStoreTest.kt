/*
 * Checks the star and medal rules and the local store: awards that pay once and sync on a new
 * level, medals earned from counters, the daily open streak, the imported-recipes file,
 * favourites, the basket and follows, and the language choice. State lives in Store.prefs and in
 * files under filesDir, and tests write those keys directly to set up a case. day formats the
 * yyyy-MM-dd date for a number of days ago, and queued reads the outgoing items from the "saida"
 * JSON array.
 */
package pt.allelio.receitas

import android.view.ViewGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarsStoreTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    /**
     * The Long literal makes the product a Long, so large day counts cannot overflow Int.
     */
    private fun day(daysAgo: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))
    private fun queued() = JSONArray(Store.prefs(app).getString("saida", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun awardPaysOnceShowsLevelCardAndSyncsAtOnceOnNewLevel() {
        Store.saveServer(app, "http://127.0.0.1:9/api", "")  // nothing listens: items stay queued
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Repeating the key "k" pays only once: the total is 60, not 120, and only one summary is
        // queued.
        Stars.award(a, "k", 60, "um")
        Stars.award(a, "k", 60, "um")
        assertEquals(60, Stars.total(app))
        assertEquals(1, queued().count { it.getString("tipo") == "estrelas" })
        Stars.award(a, "k2", 10, "dois")   // routine award within the hour: not sent
        assertEquals(1, queued().count { it.getString("tipo") == "estrelas" })
        // The awards add up to 60 + 10 + 40 = 110 and reach Ajudante. That queues a second summary
        // at once and adds a card tagged "estrelas" to the content view.
        Stars.award(a, "k3", 40, "três")   // 110: a new level is sent at once
        val sent = queued().filter { it.getString("tipo") == "estrelas" }
        assertEquals(2, sent.size); assertEquals("Ajudante", sent.last().getString("nivel"))
        val content = a.findViewById<ViewGroup>(android.R.id.content)!!
        val card = (0 until content.childCount).map { content.getChildAt(it) }.single { it.tag == "estrelas" }
        assertTrue(TestKit.views(card).any { (it as? android.widget.TextView)?.text == "Novo nível: Ajudante!" })
        // 110 still has Cozinheiro ahead, 700 is already Chef, and 1500 has no next level.
        assertEquals("Cozinheiro", Stars.nextLevel(110)!!.pt); assertNull(Stars.nextLevel(1500))
        assertEquals("Chef", Stars.level(700).pt)
    }

    @Test fun medalsComeFromCounters() {
        val soup = Store.find(app, "sopa-legumes")!!
        // Cooking the same soup twice gives 15 stars in all.
        Stars.onCooked(app, soup); Stars.onCooked(app, soup)
        assertEquals(15, Stars.total(app))
        Stars.onCooked(app, Store.find(app, "bolo-rei")!!); Stars.onCooked(app, Store.find(app, "almondegas")!!)
        // Three different recipes cooked earn the "cozinhou" and "seccoes3" medals.
        assertEquals(setOf("cozinhou", "seccoes3"), Stars.medals(app))
        Stars.onWrote(app, "minha-1"); Stars.onImported(app, "imp-1")
        assertTrue(Stars.medals(app).containsAll(listOf("escreveu", "importou")))
    }

    @Test fun dailyOpenStreak() {
        // Two opens on the same day give 5 stars in all.
        Stars.onOpen(app); Stars.onOpen(app)
        assertEquals(5, Stars.total(app))
        // Setting the last day to yesterday with a streak of 6 makes today day 7. Emptying
        // "estrelas_feitas" lets today's open pay again, giving 5 + 35 = 40 and the "dias7" medal.
        Store.prefs(app).edit().putString("ultimo_dia", day(1)).putInt("sequencia", 6).apply()
        Store.prefs(app).edit().putStringSet("estrelas_feitas", emptySet()).apply()
        Stars.onOpen(app)
        assertEquals(7, Stars.streak(app)); assertEquals(40, Stars.total(app)); assertTrue("dias7" in Stars.medals(app))
        // Day 10 of a streak pays 35 more, bringing the total to 75.
        Store.prefs(app).edit().putString("ultimo_dia", day(1)).putInt("sequencia", 9).putStringSet("estrelas_feitas", emptySet()).apply()
        Stars.onOpen(app)
        assertEquals(75, Stars.total(app))
        // A two-day gap resets the streak to 1 and pays only 5, bringing the total to 80.
        Store.prefs(app).edit().putString("ultimo_dia", day(2)).putStringSet("estrelas_feitas", emptySet()).apply()
        Stars.onOpen(app)
        assertEquals(1, Stars.streak(app)); assertEquals(80, Stars.total(app))
    }

    @Test fun importedFileSurvivesBadDataReplacesByIdAndDeletesPhoto() {
        // When the home screen starts, an unreadable file is moved aside to an importadas-….bak
        // copy.
        File(app.filesDir, "importadas.json").writeText("{not json")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        assertTrue(app.filesDir.list()!!.any { it.startsWith("importadas-") && it.endsWith(".bak") })
        // resetCache makes Store read the file again on the next call.
        Store.resetCache()
        File(app.filesDir, "importadas.json").writeText(JSONArray()
            .put(JSONObject().put("id", "a").put("titulo", "A").put("importada_em", 1))
            .put(JSONObject().put("id", "b").put("ingredientes", JSONArray().put("x")))
            .put(JSONObject().put("id", "c").put("titulo", "C").put("importada_em", 2)).toString())
        // Entry "b" has no title and is dropped. "c" comes before "a" because its "importada_em"
        // is later.
        assertEquals(listOf("c", "a"), Store.imported(app).map { it.id })
        // Saving id "a" again replaces it and moves it to the front. The reread after resetCache
        // shows the change is on disk.
        Store.saveImported(app, JSONObject().put("id", "a").put("titulo", "A2").put("importada_em", 3))
        assertEquals(listOf("A2", "C"), Store.imported(app).map { it.title })
        Store.resetCache()
        assertEquals(listOf("A2", "C"), Store.imported(app).map { it.title })
        val photo = File(app.filesDir, "fotos/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        // Deleting "a" also removes its photo at fotos/a.jpg.
        Store.deleteImported(app, "a")
        assertFalse(photo.exists()); assertEquals(listOf("c"), Store.imported(app).map { it.id })
    }

    @Test fun favouritesBasketAndFollows() {
        assertTrue(Store.toggleFav(app, "bolo-rei")); assertFalse(Store.toggleFav(app, "bolo-rei"))
        // Adding a recipe that is already in the basket keeps the latest portion count instead of
        // adding the two.
        Store.addToBasket(app, "bolo-rei", 4); Store.addToBasket(app, "bolo-rei", 6); Store.addToBasket(app, "almondegas", 2)
        assertEquals(mapOf("bolo-rei" to 6, "almondegas" to 2), Store.basket(app))
        // A basket value that is not valid JSON reads as an empty basket.
        Store.prefs(app).edit().putString("cesto", "oops").apply(); assertTrue(Store.basket(app).isEmpty())
        assertEquals(listOf("rita sousa", "chef tiago", "ana mar"), Store.contributors(app).map { it.key })
        // Following "ana mar" moves that contributor to the front, and followedRecipes then
        // returns bacalhau-bras and bolo-rei.
        Store.toggleFollow(app, "ana mar")
        assertEquals("ana mar", Store.contributors(app).first().key)
        assertEquals(setOf("bacalhau-bras", "bolo-rei"), Store.followedRecipes(app).map { it.id }.toSet())
    }

    @Test fun languageChoiceAndNames() {
        // "auto" follows the default locale: pt-PT gives Portuguese and US gives English.
        Locale.setDefault(Locale("pt", "PT")); Store.prefs(app).edit().putString("lingua", "auto").apply(); Lang.init(app)
        assertFalse(Lang.en)
        Locale.setDefault(Locale.US); Lang.init(app)
        assertTrue(Lang.en)
        assertEquals(listOf("Fish", "Vegan", "cloves", "oven", "Christmas", "For you", "Rarely"),
            listOf(sectionName("Peixe"), dietName("Vegano"), unitName("dentes"), methodName("Forno"), partyName("NATAL"), tabName("Para ti"), cookName("Raramente")))
        // count picks the singular or the plural of the current language.
        assertEquals("2 recipes", count(2, "receita", "receitas", "recipe", "recipes"))
        // An explicit "pt" choice overrides the US default locale.
        Store.prefs(app).edit().putString("lingua", "pt").apply(); Lang.init(app)
        assertEquals("Peixe", sectionName("Peixe"))
    }
}
