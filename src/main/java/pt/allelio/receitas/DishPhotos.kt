/*
 * Keeps photos of cooked dishes in a private folder per recipe under the app's files directory,
 * and runs the capture flow that fills it. start records the recipe id in memory and in
 * preferences, then offers camera or gallery. camera first inserts a MediaStore entry for the
 * capture to write into, and falls back to the gallery when that fails. onResult must be fed the
 * activity's result callback: it restores state from preferences after a process restart, saves a
 * downscaled JPEG and drops an unused camera entry; the other functions only read the folder tree.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Fotos das receitas feitas pela própria cara. Vivem num arquivo
 * PRIVADO da app (/files/feitas/<id>/), invisível na galeria do telemóvel.
 */
object DishPhotos {

    private fun root(ctx: Context) = File(ctx.filesDir, "feitas")

    /**
     * Every character outside letters, digits, underscore and hyphen becomes "_", so an id like
     * "../x" becomes "___x" and stays one folder below the root, while ids differing only in such
     * characters share a folder.
     */
    private fun dir(ctx: Context, id: String) =
        File(root(ctx), id.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    /** Fotos de uma receita, da mais recente para a mais antiga. */
    fun list(ctx: Context, id: String): List<File> =
        dir(ctx, id).listFiles { f -> f.name.endsWith(".jpg") }
            ?.sortedByDescending { it.name } ?: emptyList()

    /** Total de fotos de todas as receitas. */
    fun count(ctx: Context): Int =
        root(ctx).listFiles()?.sumOf { d ->
            d.listFiles { f -> f.name.endsWith(".jpg") }?.size ?: 0 } ?: 0

    /** Todas as fotos, com o id da receita, da mais recente para a menos. */
    fun all(ctx: Context): List<Pair<String, File>> =
        (root(ctx).listFiles() ?: emptyArray()).flatMap { d ->
            (d.listFiles { f -> f.name.endsWith(".jpg") } ?: emptyArray())
                .map { d.name to it } }
            .sortedByDescending { it.second.name }

    fun delete(f: File) { f.delete() }

    // Foto pendente entre a ação e o resultado (a câmara abre outra app)
    private var pendingCamera: Uri? = null
    /**
     * These in-memory values are lost if the process dies while the other app is open, which is
     * why each is also written to preferences ("foto_receita", "foto_uri") before launching.
     */
    private var pendingRecipe: String? = null
    /**
     * onResult only handles these two codes and returns false for any other, so the activity can
     * pass its other results on.
     */
    const val REQ_CAMERA = 7101
    const val REQ_GALLERY = 7102

    /** Escolha Tirar foto / Escolher da galeria e lança o intent. */
    fun start(a: Activity, r: Recipe) {
        // Set before the dialog because onResult needs the id whichever option is picked.
        pendingRecipe = r.id
        // Persiste a receita: a câmara pode matar o processo e perdemos
        // o estado de memória (pendingRecipe).
        Store.prefs(a).edit().putString("foto_receita", r.id).apply()
        // Item index 0 opens the camera; any other index opens the gallery.
        AlertDialog.Builder(a)
            .setTitle(tr("Foto do teu prato", "Photo of your dish"))
            .setItems(arrayOf(tr("Tirar foto", "Take a photo"),
                tr("Escolher da galeria", "Choose from gallery"))) { _, which ->
                if (which == 0) camera(a) else gallery(a)
            }.show()
    }

    private fun camera(a: Activity) {
        // The capture gets a timestamped name under a subfolder of Pictures, so the camera app
        // writes a full-size JPEG straight into shared storage.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME,
                "PanYolk_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/PanYolk")
        }
        // insert can throw or return null; both cases end in the gallery fallback below.
        val uri = runCatching {
            a.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
        if (uri == null) { gallery(a); return }
        pendingCamera = uri
        // Persiste: o processo pode morrer enquanto a câmara está aberta.
        Store.prefs(a).edit().putString("foto_uri", uri.toString()).apply()
        // With EXTRA_OUTPUT the image lands at uri, so onResult reads the camera source from
        // pendingCamera and not from the returned intent.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // When no activity can take the capture intent, the empty MediaStore entry is removed and
        // the gallery is offered instead.
        runCatching { a.startActivityForResult(intent, REQ_CAMERA) }.onFailure {
            a.contentResolver.delete(uri, null, null)   // dispositivo sem câmara
            pendingCamera = null; gallery(a)
        }
    }

    private fun gallery(a: Activity) {
        // On API 33 and later the system photo picker action is used; older versions use
        // GET_CONTENT limited to openable content, so the returned URI can be read as a stream.
        val intent = if (Build.VERSION.SDK_INT >= 33)
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        else
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        // If no app handles the intent, nothing opens and onResult is never called for this
        // request.
        runCatching { a.startActivityForResult(intent, REQ_GALLERY) }
    }

    /**
     * Processa o resultado; devolve true se o pedido era da app.
     * `done` dá o ficheiro guardado (ou null) para a quem chamou
     * poder reagir.
     */
    fun onResult(a: Activity, req: Int, res: Int, data: Intent?, done: (File?) -> Unit): Boolean {
        if (req != REQ_CAMERA && req != REQ_GALLERY) return false
        // Memory first, then preferences; with no recipe id at all the callback gets null and the
        // request still counts as handled.
        val id = pendingRecipe ?: Store.prefs(a).getString("foto_receita", null)
            ?: run { done(null); return true }
        if (pendingCamera == null)   // o processo reiniciou durante a câmara
            pendingCamera = Store.prefs(a).getString("foto_uri", null)?.let(Uri::parse)
        // Gallery results carry the chosen image in data.data; camera results use the URI handed
        // out earlier.
        val source = if (req == REQ_CAMERA) pendingCamera else data?.data
        if (res == Activity.RESULT_OK && source != null) {
            // Any decoding or writing error turns into null, which leads to the toast below.
            val f = runCatching { save(a, id, source) }.getOrNull()
            // Cleared without deleting, so after a successful capture the MediaStore copy stays in
            // Pictures alongside the private copy.
            pendingCamera = null
            if (f != null) Store.find(a, id)?.let { Stars.onPhoto(a, it) }
            else toast(a, tr("Não foi possível guardar a foto.", "Could not save the photo."))
            done(f)
            return true
        }
        // Câmara cancelada / resultado vazio: recolhe o placeholder órfão,
        // para não acumular ficheiros vazios no MediaStore.
        if (req == REQ_CAMERA)
            // After a cancelled capture the entry inserted by camera() holds no image, so it is
            // deleted.
            pendingCamera?.let { runCatching { a.contentResolver.delete(it, null, null) } }
        pendingCamera = null; done(null)
        return true
    }

    /** Reduz a ≤1600px, JPEG 85%, e guarda em privado. */
    private fun save(ctx: Context, id: String, uri: Uri): File {
        // Only shrinks: 4000×3000 gives scale 0.4 and decodes to 1600×1200, while 800×600 keeps
        // scale 1; each side is kept at least 1 pixel.
        val bmp = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { dec, info, _ ->
            val max = 1600
            val scale = minOf(1f, max.toFloat() / maxOf(info.size.width, info.size.height))
            dec.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1))
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val folder = dir(ctx, id).apply { mkdirs() }
        // Millisecond names have the same digit count for a long time, so the name-descending sort
        // in list and all puts the newest photo first.
        val out = File(folder, "${System.currentTimeMillis()}.jpg")
        // The JPEG is written under a ".tmp" name and renamed afterwards; list, count and all
        // match only ".jpg", so they never pick up a half-written file.
        val tmp = File(folder, out.name + ".tmp")   // atómico: sem ficheiros meio escritos
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        tmp.renameTo(out)
        return out
    }

    /** Miniatura para a grelha, com a largura limitada a `w`. */
    fun thumb(f: File, w: Int): Bitmap? = runCatching {
        // Only the width is limited: w = 300 on a 1200×900 photo gives s = 0.25 and 300×225,
        // smaller images are not enlarged, and any decode error returns null.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { dec, info, _ ->
            val s = minOf(1f, w / info.size.width.toFloat())
            dec.setTargetSize((info.size.width * s).toInt().coerceAtLeast(1),
                (info.size.height * s).toInt().coerceAtLeast(1))
        }
    }.getOrNull()
}
