/*
 * Robolectric tests for EditorActivity. A new recipe is refused without a name, then parsed,
 * saved, rewarded and opened; reopening it shows the parsed text, and an edit with a gallery photo
 * saves under the same id. A generated photo and the confirmation on leaving are checked too.
 * fields returns the editor's EditText views in view order, and the tests use index 0 for the
 * title, 1 for servings, 4 for ingredients and 5 for steps.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    /**
     * A null id opens an empty editor for a new recipe.
     */
    private fun editor(id: String? = null) = Robolectric.buildActivity(EditorActivity::class.java,
        Intent(app, EditorActivity::class.java).putExtra("id", id)).setup().get()
    private fun fields(a: Activity) = TestKit.views(a.window.decorView).filterIsInstance<EditText>()

    @Test fun newRecipeIsParsedSavedRewardedAndOpened() {
        val a = editor()
        // Saving with no name shows a toast and keeps the editor open.
        TestKit.tap(a, "Guardar")
        assertEquals("Falta o nome da receita.", ShadowToast.getTextOfLatestToast()); assertFalse(a.isFinishing)
        val f = fields(a)
        f[0].setText("Pescada no tacho")
        TestKit.tap(a, "Peixe"); TestKit.tap(a, "Skillet · feita só numa frigideira"); TestKit.tap(a, "Sem lactose")
        // Zero servings is stored as 1.
        f[1].setText("0")
        // A line ending in a colon starts a named group, a leading "- " is dropped, and "400 g de
        // pescada" splits into amount, unit and name with the "de" removed.
        f[4].setText("400 g de pescada\nMolho:\n- 200 ml natas\nsal q.b.")
        // Both "1." and "2)" numbering are stripped from the steps.
        f[5].setText("1. Coza a pescada 10 minutos.\n2) Junte o molho.")
        val stars = Stars.total(app)
        TestKit.tap(a, "Guardar")
        val r = Store.ownRecipes(app).single()
        assertEquals(listOf("Pescada no tacho", "Peixe", "eu"), listOf(r.title, r.section, r.authorKey))
        assertTrue(r.skillet && r.diets == listOf("Sem lactose") && r.servings == 1)
        assertEquals(listOf(null, "Molho"), r.groups.map { it.name })
        assertEquals(Item(400.0, null, "g", "pescada"), r.groups[0].items[0])
        assertEquals(Item(null, null, "q.b.", "sal"), r.groups[1].items[1])
        assertEquals(listOf("Coza a pescada 10 minutos.", "Junte o molho."), r.steps)
        assertEquals(stars + 20, Stars.total(app))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, next.component?.className); assertEquals(r.id, next.getStringExtra("id"))

        val b = editor(r.id)
        val g = fields(b)
        // Reopening writes the parsed form back: servings 1, no "de", no dash and no step numbers.
        assertEquals(listOf("Pescada no tacho", "1", "400 g pescada\nMolho:\n200 ml natas\nsal q.b.", "Coza a pescada 10 minutos.\nJunte o molho."),
            listOf(g[0], g[1], g[4], g[5]).map { it.text.toString() })
        // 80 servings is saved as 50.
        g[1].setText("80")
        val img = File(app.cacheDir, "foto.png")
        // A 1600×1200 PNG comes back as the gallery result, and TestKit.until waits for the photo
        // to replace "Sem foto".
        img.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestKit.tap(b, "Escolher da galeria")
        val pick = shadowOf(b).nextStartedActivityForResult
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        TestKit.until("photo shown") { TestKit.texts(b).none { it == "Sem foto" } }
        TestKit.tap(b, "Guardar")
        // Saving the edit keeps a single own recipe under the same id and adds no stars, and the
        // photo is written to fotos/<id>.jpg.
        assertEquals(listOf(r.id), Store.ownRecipes(app).map { it.id })
        assertEquals(50, Store.find(app, r.id)!!.servings)
        assertEquals(stars + 20, Stars.total(app))
        assertTrue(Images.hasPhoto(app, Store.find(app, r.id)!!) && File(app.filesDir, "fotos/${r.id}.jpg").exists())
    }

    @Test fun generatedPhotoComesFromTheServerAndLeavingAsksFirst() {
        val a = editor()
        fields(a)[0].setText("Arroz de pato")
        TestKit.tap(a, "Gerar com IA")
        // Waits until the button label is back and a photo is shown; the saved file is 320 pixels
        // wide.
        TestKit.until("generated photo") { TestKit.texts(a).contains("Gerar com IA") && TestKit.texts(a).none { it == "Sem foto" } }
        TestKit.tap(a, "Guardar")
        val r = Store.ownRecipes(app).single()
        val saved = android.graphics.BitmapFactory.decodeFile(File(app.filesDir, "fotos/${r.id}.jpg").path)
        assertEquals(320, saved.width)

        val b = editor()
        // Leaving asks first: the negative button keeps the editor open, and a positive answer
        // after the close button finishes it without saving another recipe.
        b.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); TestKit.idle()
        assertFalse(b.isFinishing)
        TestKit.described(b, "Fechar sem guardar").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.idle()
        assertTrue(b.isFinishing); assertEquals(1, Store.ownRecipes(app).size)
    }
}
