/*
 * Checks the formatting and parsing functions that the screens rest on: scaling and rounding
 * quantities, text for times, money and timers, and turning pasted ingredient lines into JSON
 * groups. The class runs without the Robolectric runner.
 */
package pt.allelio.receitas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The formatting and parsing rules that the screens rest on. */
class RulesTest {
    @Test fun quantitiesScaleAndRound() {
        // Results are rounded and written with a decimal comma. 37 × 2 = 74 g is shown as 75 g,
        // 0,9 × 1,5 = 1,35 l as 1,4 l, 1,6 units as 1½, and 0,1 cloves as ¼.
        assertEquals("75 g", qtyFor(Item(37.0, null, "g", "x"), 2.0))
        assertEquals("12,5 g", qtyFor(Item(5.0, null, "g", "x"), 2.5))
        assertEquals("1,4 l", qtyFor(Item(0.9, null, "l", "x"), 1.5))
        assertEquals("1½", qtyFor(Item(1.0, null, "un", "x"), 1.6))
        assertEquals("¼ dentes", qtyFor(Item(0.1, null, "dentes", "x"), 1.0))
        // Items with no amount keep their unit text, or their free description, whatever the
        // factor.
        assertEquals("q.b.", qtyFor(Item(null, null, "q.b.", "sal"), 3.0))
        assertEquals("uma mão", qtyFor(Item(null, "uma mão", null, "salsa"), 3.0))
    }

    @Test fun timesMoneyAndTimers() {
        assertEquals(listOf("–", "45 min", "2 h", "2 h 15"), listOf(0, 45, 120, 135).map(::minutes))
        assertEquals("3,50 €", eur(3.5))
        // A range counts its upper end, so "10 a 15 minutos" gives 900 seconds and "1,5 h" gives
        // 5400. A number with no time unit gives null, and so does "5 seg.".
        assertEquals(900, Timers.fromStep("Cozinhe por 10 a 15 minutos em lume brando."))
        assertEquals(5400, Timers.fromStep("Asse 1,5 h."))
        assertNull(Timers.fromStep("Sirva 2 pessoas."))
        assertNull(Timers.fromStep("Deixe 5 seg."))
        assertEquals(listOf("2 h", "1 h 30 min", "1 min"), listOf(7200, 5400, 90).map(Timers::label))
        assertEquals(listOf("1:02:05", "02:05"), listOf(3725, 125).map(Timers::clock))
    }

    @Test fun ingredientLinesBecomeGroups() {
        // The parser reads a leading dash and the mixed fraction "1 1/2". A line ending in a colon
        // starts a new group, and the blank line adds no item. "sal q.b." keeps "sal" as the
        // ingredient, while "salsa picada", which has no number, keeps the whole line.
        val g = parseIngredients("- 1 1/2 chávenas de farinha\n½ limão\n\nMolho:\n2,5 dl natas\nsal q.b.\nsalsa picada\nVazio:")
        assertEquals(3, g.length())
        val first = g.getJSONObject(0).getJSONArray("itens")
        assertEquals(1.5, first.getJSONObject(0).getDouble("quantidade"), 0.0)
        assertEquals("chávenas", first.getJSONObject(0).getString("unidade"))
        assertEquals("farinha", first.getJSONObject(0).getString("ingrediente"))
        assertEquals(0.5, first.getJSONObject(1).getDouble("quantidade"), 0.0)
        val sauce = g.getJSONObject(1)
        assertEquals("Molho", sauce.getString("grupo"))
        assertEquals(listOf("natas", "sal", "salsa picada"), (0 until 3).map { sauce.getJSONArray("itens").getJSONObject(it).getString("ingrediente") })
        assertEquals("dl", sauce.getJSONArray("itens").getJSONObject(0).getString("unidade"))
        // The heading "Vazio:" has no lines after it and still yields a group, with an empty item
        // list.
        assertEquals(0, g.getJSONObject(2).getJSONArray("itens").length())
    }
}
