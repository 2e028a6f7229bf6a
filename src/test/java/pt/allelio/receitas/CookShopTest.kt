/*
 * Robolectric tests for cook mode and shopping lists. CookActivity is taken through its steps and
 * timer, with pass moving the main looper's clock so delayed ticks run. ShoppingActivity is built
 * by shop for one recipe and a portion count, or with a null id for the basket kept in Store.
 * Assertions read Portuguese screen texts, Store state, Stars totals and the intents Robolectric
 * records.
 */
package pt.allelio.receitas

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CookShopTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun shop(id: String?, n: Int = 0) = Robolectric.buildActivity(ShoppingActivity::class.java,
        Intent(app, ShoppingActivity::class.java).putExtra("id", id).putExtra("n", n)).setup().get()

    @Test fun cookModeStepsTimerAndDoneScreen() {
        val a = Robolectric.buildActivity(CookActivity::class.java,
            Intent(app, CookActivity::class.java).putExtra("id", "frango-limao").putExtra("n", 6)).setup().get()
        assertTrue(TestKit.texts(a).toString(), TestKit.texts(a).containsAll(listOf("Passo 1 de 3", "3 dentes alho")))
        TestKit.tap(a, "Próximo passo")
        // Step 2 has a 10-minute timer: 3 seconds of play show 09:57, 5 more seconds while paused
        // leave it there, and 601 seconds outlast the 600 to reach 00:00.
        assertTrue(TestKit.texts(a).containsAll(listOf("Passo 2 de 3", "Temporizador · 10 min", "10:00")))
        // Clicks the view found by its content description, then idles so its posted work runs
        // before the clock moves.
        val play = { TestKit.described(a, "Iniciar ou pausar").performClick(); TestKit.idle() }
        play(); pass(3)
        assertTrue(TestKit.texts(a).toString(), TestKit.texts(a).containsAll(listOf("A contar · 10 min", "09:57")))
        play(); pass(5)
        assertTrue(TestKit.texts(a).containsAll(listOf("Em pausa", "09:57")))
        TestKit.described(a, "Repor temporizador").performClick()
        assertTrue(TestKit.texts(a).containsAll(listOf("Temporizador · 10 min", "10:00")))
        play(); pass(601)
        assertTrue(TestKit.texts(a).containsAll(listOf("Tempo! Passa ao passo seguinte", "00:00")))
        TestKit.tap(a, "Anterior"); assertTrue(TestKit.texts(a).contains("Passo 1 de 3"))
        TestKit.tap(a, "Próximo passo"); TestKit.tap(a, "Próximo passo")
        // Stars are read just before finishing, so the +15 and the medal come from completing the
        // recipe alone.
        val stars = Stars.total(app)
        TestKit.tap(a, "Concluir · bom apetite")
        assertTrue(TestKit.texts(a).contains("Bom apetite!"))
        assertEquals(stars + 15, Stars.total(app)); assertTrue("cozinhou" in Stars.medals(app))
        // The photo button opens RecipeActivity with fotografar set to true and finishes cook
        // mode.
        TestKit.tap(a, "📷  Fotografar o meu prato")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("fotografar", false) && a.isFinishing)
    }

    @Test fun oneRecipeListScalesKeepsTicksAndJoinsTheBasket() {
        var a = shop("frango-limao", 6)
        var t = TestKit.texts(a)
        // For 6 servings the list shows scaled amounts, the item count and prices, and pantry
        // items such as azeite come after the pantry heading.
        assertTrue(t.toString(), t.containsAll(listOf("A COMPRAR", "DESPENSA (PROVAVELMENTE JÁ TENS)", "900 g", "espinafres", "5 itens", "12,00 €", "2,00 €")))
        assertTrue(t.indexOf("azeite") > t.indexOf("DESPENSA (PROVAVELMENTE JÁ TENS)"))
        // The tick survives rebuilding the activity: the count drops from 5 to 4.
        TestKit.tap(a, "espinafres")
        a = shop("frango-limao", 6)
        assertTrue(TestKit.texts(a).contains("4 itens"))
        TestKit.tap(a, "Juntar à lista")
        assertEquals(mapOf("frango-limao" to 6), Store.basket(app))
        TestKit.tap(a, "Ver lista (1)")
        assertEquals(null, shadowOf(a).nextStartedActivity.getStringExtra("id"))
        // A recipe saved with one weighed line and one q.b. line leaves one item to buy, listed
        // above the pantry heading, and the count reads "1 itens".
        Store.saveImported(app, org.json.JSONObject().put("id", "salmao").put("titulo", "Salmão")
            .put("ingredientes", parseIngredients("400 g de salmão\nsal q.b.")))
        t = TestKit.texts(shop("salmao", 4))
        assertTrue(t.toString(), t.contains("1 itens") && t.indexOf("salmão") < t.indexOf("DESPENSA (PROVAVELMENTE JÁ TENS)"))
    }

    @Test fun basketSumsSameIngredientsAndSendsUnboughtLines() {
        // 2 portions of one recipe and 8 of another; shared ingredients are summed across both, as
        // the 1000 g Carne line and the joined titles show.
        Store.addToBasket(app, "peru-cogumelos", 2); Store.addToBasket(app, "almondegas", 8)
        val a = shop(null)
        var t = TestKit.texts(a)
        assertTrue(t.toString(), t.containsAll(listOf("Cebola", "Bife de peru com cogumelos · Almôndegas no forno", "3", "Carne", "1000 g")))
        // Minus takes the first recipe from 2 to 1 portions and two pluses take it to 3, each
        // stored in the basket at once.
        TestKit.described(a, "Menos porções").performClick(); TestKit.idle()
        assertEquals(1, Store.basket(app)["peru-cogumelos"])
        TestKit.described(a, "Mais porções").performClick(); TestKit.described(a, "Mais porções").performClick(); TestKit.idle()
        assertEquals(3, Store.basket(app)["peru-cogumelos"])
        TestKit.tap(a, "Polpa de tomate")
        TestKit.tap(a, "Enviar")
        // The chooser holds the send intent under EXTRA_INTENT, so the text is read from the inner
        // one; unticked lines start with ☐ and the ticked Polpa de tomate is left out.
        val text = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("☐ 1000 g Carne\n") && text.contains("☐ 3½ Cebola\n"))
        assertFalse(text, text.contains("Polpa") || text.contains("Azeite") || text.contains("Farinha"))
        // Removing one recipe leaves the other key; clearing then empties the basket and shows the
        // empty text.
        TestKit.described(a, "Tirar da lista").performClick(); TestKit.idle()
        assertEquals(setOf("almondegas"), Store.basket(app).keys)
        TestKit.tap(a, "Limpar lista")
        assertTrue(Store.basket(app).isEmpty() && TestKit.texts(a).contains("Ainda sem receitas"))
    }
}
