/*
 * Exercises the recipe screen: portion stepping and the rescaled amounts, the buttons that open
 * the shopping, cooking and author screens, editing and deleting imported recipes, dish photos
 * from the gallery or the camera, and plain-text sharing. Each test starts fresh with a registered
 * profile. recipe(id) opens RecipeActivity with the "id" extra and idles it. portions changes the
 * count by clicking the view described as "Mais porções" or "Menos porções" a given number of
 * times.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** NATIVE graphics: the dish photos go through ImageDecoder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecipeTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    private fun recipe(id: String) = Robolectric.buildActivity(RecipeActivity::class.java,
        Intent(app, RecipeActivity::class.java).putExtra("id", id)).setup().get().also { TestKit.idle() }
    private fun portions(a: Activity, times: Int, desc: String) = repeat(times) { TestKit.described(a, desc).performClick() }

    @Test fun portionsRescaleQuantitiesAndCost() {
        val a = recipe("frango-limao")
        // frango-limao starts at 4 portions, so two clicks give 6 and every amount is scaled by
        // 1.5. For example, 600 g of chicken becomes 900 g, and 12,00 € means 8,00 € at 4
        // portions.
        portions(a, 2, "Mais porções")
        val t = TestKit.texts(a)
        assertTrue(t.toString(), t.containsAll(listOf("6 porções", "900 g", "300 g", "3 dentes", "3", "300 ml", "12,00 €", "⏱ 10 min")))
        // Nine steps down from 6 stop at 1 portion, because the count never drops below one.
        portions(a, 9, "Menos porções"); assertTrue(TestKit.texts(a).contains("1 porção"))
        // Thirty steps up from 1 stop at 24, the upper limit.
        portions(a, 30, "Mais porções"); assertTrue(TestKit.texts(a).contains("24 porções"))
        // Eighteen steps down from 24 leave 6. Both Compras and Cozinhar then pass 6 in the "n"
        // extra.
        portions(a, 18, "Menos porções")
        TestKit.tap(a, "Compras")
        assertEquals(6, shadowOf(a).nextStartedActivity.getIntExtra("n", 0))
        TestKit.tap(a, "Cozinhar")
        shadowOf(a).nextStartedActivity.let { assertEquals(CookActivity::class.java.name, it.component?.className); assertEquals(6, it.getIntExtra("n", 0)) }
        val stars = Stars.total(app)
        // Saving, unsaving and saving again pays only once, so the total rises by 2 and the recipe
        // ends up as a favourite.
        TestKit.tap(a, "Guardar"); TestKit.tap(a, "Guardada"); TestKit.tap(a, "Guardar")
        assertEquals(stars + 2, Stars.total(app)); assertTrue(Store.isFav(app, "frango-limao"))
        // A built-in recipe shows no Editar button; below, only the recipe marked "minha" gets
        // one.
        assertFalse(TestKit.texts(a).contains("Editar"))
        TestKit.tap(a, "por Rita Sousa")
        assertEquals("rita sousa", shadowOf(a).nextStartedActivity.getStringExtra("autor"))
    }

    @Test fun ownRecipeEditsImportedOneDeletesUnknownCloses() {
        Store.saveImported(app, JSONObject().put("id", "minha-1").put("titulo", "Sopa minha").put("minha", true))
        Store.saveImported(app, JSONObject().put("id", "imp-1").put("titulo", "Do vídeo").put("video", "https://youtu.be/x"))
        val own = recipe("minha-1")
        TestKit.tap(own, "Editar")
        assertEquals(EditorActivity::class.java.name, shadowOf(own).nextStartedActivity.component?.className)
        val imp = recipe("imp-1")
        assertFalse(TestKit.texts(imp).contains("Editar"))
        // Once confirmed, deleting removes the imported recipe from the store and closes its
        // screen.
        TestKit.described(imp, "Apagar receita").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.idle()
        assertNull(Store.find(app, "imp-1")); assertTrue(imp.isFinishing)
        // An id that matches no recipe makes the screen finish straight away.
        assertTrue(recipe("nada").isFinishing)
    }

    @Test fun dishPhotoFromGalleryIsSavedAndDeletedAndCancelledCameraLeavesNothing() {
        val a = recipe("bolo-rei")
        val img = File(app.cacheDir, "prato.jpg")
        // A 2400×1800 image is written so the test can check that the saved copy is scaled down to
        // at most 1600 px wide.
        img.outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        TestKit.tap(a, "Fotografar o meu prato")
        // In the photo dialog, item 1 is the gallery; item 0, used further down, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(a).nextStartedActivityForResult
        val stars = Stars.total(app)
        // The picked image is copied into filesDir. The first dish photo pays 30 stars and the
        // "foto" medal.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img))); TestKit.idle()
        val saved = DishPhotos.list(app, "bolo-rei").single()
        assertTrue(saved.path.startsWith(app.filesDir.path))
        assertTrue(android.graphics.BitmapFactory.decodeFile(saved.path).width <= 1600)
        assertTrue(TestKit.texts(a).contains("1 foto"))
        assertEquals(stars + 30, Stars.total(app)); assertTrue("foto" in Stars.medals(app))
        // A confirmed long press on the thumbnail deletes the file and removes the "1 foto" label.
        TestKit.views(a.window.decorView).filterIsInstance<android.widget.ImageView>().first { it.isLongClickable }.performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); TestKit.idle()
        assertTrue(DishPhotos.list(app, "bolo-rei").isEmpty()); assertFalse(TestKit.texts(a).contains("1 foto"))

        TestKit.tap(a, "Fotografar o meu prato")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val cam = shadowOf(a).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        // The camera intent carries an output URI created in advance. Cancelling must delete that
        // URI and must save no photo.
        val out = cam.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_CANCELED, null)
        assertTrue(DishPhotos.list(app, "bolo-rei").isEmpty())
        assertTrue(shadowOf(app.contentResolver).deletedUris.contains(out))
    }

    @Test fun photographExtraOpensThePickerOnceAcrossRecreation() {
        // With the "fotografar" extra, the picker opens on create. After recreate() the latest
        // dialog is still the same one, so the extra is not acted on a second time.
        val c = Robolectric.buildActivity(RecipeActivity::class.java, Intent(app, RecipeActivity::class.java)
            .putExtra("id", "bolo-rei").putExtra("fotografar", true)).setup()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(picker.isShowing)
        c.recreate(); TestKit.idle()
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun shareOffersThePlainTextRecipe() {
        val a = recipe("frango-limao")
        TestKit.tap(a, "Partilhar")
        val chooser = shadowOf(a).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is, in order: the title, a line with time and portions, bulleted
        // ingredients, numbered steps, and the video link last.
        assertTrue(text, text.startsWith("Frango com limão na frigideira\n30 min · 4 porções\n"))
        assertTrue(text, text.contains("• 600 g peito de frango\n") && text.contains("1. Tempere o frango com sal, alho e sumo de limão.\n"))
        assertTrue(text, text.endsWith("Vídeo: https://www.youtube.com/watch?v=frango123"))
    }
}
