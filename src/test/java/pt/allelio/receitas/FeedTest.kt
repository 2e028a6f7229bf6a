/*
 * Robolectric tests for the MainActivity feed, which feed builds from a tab name and an optional
 * first recipe id. The ReelPager inside is driven with goTo or with touch events. settle advances
 * the main looper 500 ms so page moves finish, and page reads the texts of the pager's last child.
 * The tests cover page order, the pager's index and child count, saving with the heart, and each
 * tab's empty text and content.
 */
package pt.allelio.receitas

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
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
class FeedTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    private fun feed(tab: String, first: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("tab", tab).putExtra("first", first)).setup().get().also { TestKit.idle() }
    private fun pager(a: MainActivity) = TestKit.views(a.window.decorView).filterIsInstance<ReelPager>().single()
    /**
     * Reads only the pager's last child, which these tests treat as the page on screen.
     */
    private fun page(a: MainActivity) = pager(a).let { p -> TestKit.views(p.getChildAt(p.childCount - 1)) }
        .filterIsInstance<android.widget.TextView>().map { it.text.toString() }
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test fun forYouStartsAtRecipeWithSkilletAndHighlightPages() {
        val a = feed("Para ti", "bacalhau-bras")
        assertTrue(page(a).contains("Bacalhau à Brás na frigideira"))
        val p = pager(a)
        p.goTo(1); settle()
        assertTrue(page(a).toString(), page(a).contains("Skillet") && page(a).any { it.startsWith("A ASSINATURA") })
        p.goTo(2); settle()
        assertEquals(2, p.index)
        // The dot for the third recipe is 22 dp tall while the index is 2.
        val dot = TestKit.described(a, "Receita 3")
        assertEquals(a.dp(22), dot.layoutParams.height)
        // Two quick moves end on the last target, with a single child left after settling.
        p.goTo(3); p.goTo(1); settle()
        assertEquals(1, p.index); assertEquals(1, p.childCount)
        p.goTo(4); settle()
        // Page 4 is a section or diet highlight, whose "Ver todas" opens SectionActivity with an s
        // or dieta extra.
        assertTrue(page(a).toString(), page(a).any { it == "DESTAQUE · SECÇÃO" || it == "DESTAQUE · DIETA" })
        TestKit.tap(a, "Ver todas")
        val section = shadowOf(a).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component?.className)
        assertTrue(section.hasExtra("s") || section.hasExtra("dieta"))
    }

    @Test fun swipeMovesAPageAndHeartSaves() {
        val a = feed("Para ti", "almondegas")
        val p = pager(a)
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t; dt sets its event time, and x stays at 100.
        fun ev(action: Int, y: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, 100f, y, 0)
        p.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 400f, 0))
        // Five moves of 60 px, 20 ms apart, then release at y 100: a 300 px upward drag in 120 ms
        // moves to index 1.
        for (i in 1..5) p.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 400f - 60 * i, 20L * i))
        p.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100f, 120))
        settle()
        assertEquals(1, p.index)
        p.goTo(0); settle()
        // The heart reads Guardar, then Guardada once saved; tapping it again removes the
        // favourite.
        TestKit.tap(a, "Guardar")
        assertTrue(Store.isFav(app, "almondegas")); assertTrue(page(a).contains("Guardada"))
        TestKit.tap(a, "Guardada")
        assertFalse(Store.isFav(app, "almondegas"))
    }

    @Test fun everyTabShowsItsRecipesOrItsEmptyText() {
        val empty = mapOf("Guardadas" to "Ainda não guardaste receitas", "De quem segues" to "Ainda não segues ninguém",
            "As minhas receitas" to "Ainda não escreveste receitas", "Importadas" to "Ainda não importaste receitas")
        // With no data, each of these tabs shows its empty text and an import button that opens
        // ImportActivity.
        for ((tab, text) in empty) {
            val a = feed(tab)
            assertTrue(tab, TestKit.texts(a).contains(text))
            TestKit.tap(a, "Importar uma receita")
            assertEquals(ImportActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        }
        // A favourite, a follow, an own recipe and an imported one with a video give each tab a
        // title to show; following ana mar brings Bacalhau à Brás into the following tab.
        Store.toggleFav(app, "bolo-rei"); Store.toggleFollow(app, "ana mar")
        Store.saveImported(app, org.json.JSONObject().put("id", "minha-1").put("titulo", "Sopa minha").put("minha", true))
        Store.saveImported(app, org.json.JSONObject().put("id", "imp-1").put("titulo", "Do vídeo").put("video", "https://youtu.be/x"))
        for ((tab, title) in listOf("Guardadas" to "Bolo-rei", "De quem segues" to "Bacalhau à Brás na frigideira",
                "As minhas receitas" to "Sopa minha", "Importadas" to "Do vídeo")) {
            val a = feed(tab)
            assertTrue("$tab ${page(a)}", page(a).contains(title))
        }
    }
}
