/*
 * Drives the registration, profile and home screens under Robolectric and checks what they store,
 * what they show and which screens they open. Each test begins with TestKit.fresh(). homeRun
 * builds StartActivity through setup() and then calls TestKit.idle(), so posted work is done
 * before any assertion runs. next reads the last intent an activity started, which lets the tests
 * check navigation without running the target screen. Server traffic is checked through
 * TestKit.received(), a list of request bodies that the tests search for JSON keys such as
 * "registo" or "opiniao".
 */
package pt.allelio.receitas

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = TestKit.app
    @Before fun setUp() = TestKit.fresh()

    /**
     * setup() runs the activity through create, start and resume. The idle() call afterwards lets
     * dialogs and posted tasks finish before a test reads the screen.
     */
    private fun homeRun() = Robolectric.buildActivity(StartActivity::class.java).setup().also { TestKit.idle() }
    private fun home() = homeRun().get()
    /**
     * nextStartedActivity takes the intent off the shadow's queue. Each call therefore returns the
     * next started intent, not the same one again.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity

    @Test fun registerSavesProfileAndQueuesIt() {
        val start = home()
        // With no registered profile, the home screen sends the user straight to RegisterActivity.
        assertEquals(RegisterActivity::class.java.name, next(start).component?.className)
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The destructuring only works if the name field is the first EditText in the view tree
        // and the email field is the second.
        val (name, email) = TestKit.views(a.window.decorView).filterIsInstance<EditText>()
        // The first try has a valid email, so only the name rule can fail. The second try fixes
        // the name and breaks the email.
        name.setText("A"); email.setText("ana@example.pt"); TestKit.tap(a, "Entrar")
        assertTrue(TestKit.texts(a).contains("Escreve o teu nome."))
        name.setText("Ana Lima"); email.setText("ana@"); TestKit.tap(a, "Entrar")
        assertTrue(TestKit.texts(a).contains("Esse email não parece certo."))
        // Neither failed attempt may mark the profile as registered.
        assertFalse(Store.registered(a))
        email.setText("ana@example.pt")
        // The cooking frequency is stored under "cozinha" as its label text, while "Feminino" is
        // stored as the code "f".
        TestKit.tap(a, "Algumas vezes por semana"); TestKit.tap(a, "Feminino"); TestKit.tap(a, "Entrar")
        assertTrue(a.isFinishing && Store.registered(a))
        assertEquals("Algumas vezes por semana", Store.prefs(a).getString("cozinha", ""))
        assertEquals("f", Store.gender(a))
        // The registration reaches the server later, so the test waits for a body that holds
        // "registo" and the full name.
        TestKit.until("registo at the stand-in") { TestKit.received().any { "\"registo\"" in it && "Ana Lima" in it } }
        // The greeting uses only the first word of the stored name: "Ana Lima" gives "Olá, Ana."
        assertTrue(TestKit.texts(home()).contains("Olá, Ana. O que cozinhamos hoje?"))
    }

    @Test fun profileEditShowsStarsAndLanguageRebuilds() {
        TestKit.registered()
        // 120 stars place the profile at Ajudante, with 180 left to reach Cozinheiro, which puts
        // that level at 300.
        Stars.award(app, "teste", 120, "x")
        val a = Robolectric.buildActivity(RegisterActivity::class.java,
            android.content.Intent(app, RegisterActivity::class.java).putExtra("editar", true)).setup().get()
        val t = TestKit.texts(a)
        assertTrue(t.toString(), t.contains("Ajudante") && t.any { it.startsWith("120 ⭐ · faltam 180 para Cozinheiro") })
        assertTrue(t.contains("○ Primeira foto"))
        // Choosing English stores "en" and sets Lang.en at once. A second screen is built to read
        // the texts after the switch, and the built-in recipe titles also come out in English.
        TestKit.tap(a, "English")
        assertEquals("en", Lang.choice(app)); assertTrue(Lang.en)
        val b = Robolectric.buildActivity(RegisterActivity::class.java,
            android.content.Intent(app, RegisterActivity::class.java).putExtra("editar", true)).setup().get()
        assertTrue(TestKit.texts(b).contains("Your profile"))
        assertEquals("Lemon chicken in the pan", Store.find(app, "frango-limao")!!.title)
    }

    @Test fun homeAsksSexOnceShowsCountsAndOpensScreens() {
        // The profile is registered with no gender, so the home screen asks for one in a dialog
        // the first time it shows.
        Store.prefs(app).edit().putString("nome", "Ana Lima").putBoolean("registado", true).apply()
        val run = homeRun(); val a = run.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Item 1 is the female choice. It stores "f" and picks the "boneca" mascot, whose image
        // then fills the first ImageView.
        shadowOf(dialog).clickOnItem(1); TestKit.idle()
        assertEquals("f", Store.gender(app)); assertEquals("boneca", Mascots.who(app))
        assertTrue(TestKit.views(a.window.decorView).filterIsInstance<ImageView>().first().drawable != null)
        // These calls add one favourite, one basket entry and two imported recipes. The one marked
        // "minha" counts under both "As minhas" and "Importadas", which gives 1 and 2.
        Store.toggleFav(app, "sopa-legumes"); Store.addToBasket(app, "bolo-rei", 4)
        Store.saveImported(app, JSONObject().put("id", "minha-1").put("titulo", "A minha sopa").put("minha", true))
        Store.saveImported(app, JSONObject().put("id", "imp-1").put("titulo", "Vídeo").put("video", "https://youtu.be/x"))
        // Pausing and resuming must refresh the counts without asking for the gender again, so the
        // latest dialog must still be the first one.
        run.pause().resume(); TestKit.idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog)
        // Each tile is found by its content description and must open its own screen. Both
        // Guardadas and Importadas lead to MainActivity.
        for ((d, cls) in listOf("Guardadas: 1" to MainActivity::class, "Compras: 1" to ShoppingActivity::class,
                "As minhas: 1" to ContributorActivity::class, "Importadas: 2" to MainActivity::class)) {
            TestKit.described(a, d).performClick()
            assertEquals(d, cls.java.name, next(a).component?.className)
        }
        val t = TestKit.texts(a)
        assertTrue(t.toString(), t.containsAll(listOf("Contribuintes", "Rita Sousa", "Categorias", "SECÇÕES", "Skillet", "Dar a minha opinião")))
        // A contributor is passed lower-cased in the "autor" extra, while a section name is passed
        // unchanged in "s".
        TestKit.tap(a, "Rita Sousa"); assertEquals("rita sousa", next(a).getStringExtra("autor"))
        TestKit.tap(a, "Peixe"); assertEquals("Peixe", next(a).getStringExtra("s"))
        TestKit.tap(a, "Escrever uma receita"); assertEquals(EditorActivity::class.java.name, next(a).component?.className)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun feedbackQueuesOpinionOnceADay() {
        TestKit.registered()
        val a = home()
        // The baseline is read after the home screen opens, so any stars paid by opening it are
        // not counted.
        val stars = Stars.total(app)
        TestKit.tap(a, "Dar a minha opinião")
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The rating control is found by the content description "3 de 5", the third of five.
        TestKit.views(dialog.window!!.decorView).first { it.contentDescription == "3 de 5" }.performClick()
        TestKit.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Gosto muito")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.idle()
        // A sent opinion earns 10 stars and leads to two server bodies: the opinion itself and a
        // stars summary.
        assertEquals(stars + 10, Stars.total(app))
        TestKit.until("opiniao at the stand-in") { TestKit.received().any { "\"opiniao\"" in it } }
        TestKit.until("stars summary at the stand-in") { TestKit.received().any { "\"estrelas\"" in it } }
        val o = JSONObject(TestKit.received().first { "\"opiniao\"" in it })
        // The opinion body carries the rating, the screen name "Início" and the typed text.
        assertEquals(3, o.getInt("nota")); assertEquals("Início", o.getString("ecra")); assertEquals("Gosto muito", o.getString("texto"))
        // A second try on the same day must add nothing: no stars, no queued item and no second
        // copy of the opinion.
        TestKit.tap(a, "Dar a minha opinião")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.idle()
        assertEquals(0, Store.pending(app))
        assertEquals(1, TestKit.received().count { "\"opiniao\"" in it && "Gosto muito" in it })
        assertEquals(stars + 10, Stars.total(app))
    }
}
