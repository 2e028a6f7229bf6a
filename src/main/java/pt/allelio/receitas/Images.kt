/*
 * Loads recipe photos as downsampled bitmaps, preferring a saved file in the app's fotos folder
 * over a bundled asset, and keeps them in a shared in-memory cache keyed by path and requested
 * width. into fills an ImageView from a three-thread pool and posts the result back to the main
 * thread only if the view still shows the same recipe. tint derives a muted average colour from a
 * bitmap.
 */
package pt.allelio.receitas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Images {
    /**
     * Bounded by 48 MiB of pixel data, since each entry is counted by its byteCount; clear empties
     * it.
     */
    private val cache = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun clear() = cache.evictAll()

    fun hasPhoto(ctx: Context, r: Recipe) = source(ctx, r) != null

    // prefere a foto guardada em ficheiro à dos assets; endereços http não são lidos aqui
    private fun source(ctx: Context, r: Recipe): Pair<Boolean, String>? {
        val f = File(ctx.filesDir, "fotos/${r.id}.jpg")
        // false marks a file path; true, below, marks an asset name.
        if (f.exists()) return false to f.absolutePath
        val name = r.photo ?: return null
        if (name.startsWith("http")) return null
        // Opening and closing the asset only checks that it exists, and any failure means no
        // photo.
        return try { ctx.assets.open(name).close(); true to name } catch (_: Throwable) { null }
    }

    // devolve um Bitmap reduzido ao tamanho necessário (poupa memória)
    fun get(ctx: Context, r: Recipe, reqW: Int): Bitmap? {
        val (asset, path) = source(ctx, r) ?: return null
        val key = "$path@$reqW"
        cache.get(key)?.let { return it }
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions into bounds.
        open(ctx, asset, path) { BitmapFactory.decodeStream(it, null, bounds) }
        // maior redução (potência de 2) que mantém pelo menos a largura pedida
        while (bounds.outWidth / (sample * 2) >= reqW) sample *= 2
        // A fresh stream is needed for the real decode; for example, width 1600 and reqW 300 give
        // sample 4, a bitmap 400 pixels wide.
        val img = open(ctx, asset, path) {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        cache.put(key, img)
        return img
    }

    private fun <T> open(ctx: Context, asset: Boolean, path: String, f: (InputStream) -> T): T? =
        runCatching { (if (asset) ctx.assets.open(path) else FileInputStream(File(path))).use(f) }.getOrNull()

    // ligação assíncrona: vai buscar a fotografia numa thread e mostra-a quando está pronta
    fun into(v: ImageView, r: Recipe, reqW: Int, done: ((Bitmap?) -> Unit)? = null) {
        // The tag lets a late result be dropped if the view has been reused for another recipe.
        v.tag = r.id
        val ctx = v.context.applicationContext
        val src = source(ctx, r)
        if (src == null) { v.setImageDrawable(null); done?.invoke(null); return }
        // Cache hits and missing photos are handled synchronously, so done may run before into
        // returns.
        cache.get("${src.second}@$reqW")?.let { v.setImageBitmap(it); done?.invoke(it); return }
        v.setImageDrawable(null)   // fica vazia enquanto não chega a fotografia
        pool.execute {
            val img = get(ctx, r, reqW)
            // done is skipped when the tag no longer matches.
            main.post { if (v.tag == r.id) { v.setImageBitmap(img); done?.invoke(img) } }
        }
    }

    // cor média da fotografia
    fun tint(b: Bitmap?, fallback: Int): Int {
        if (b == null) return fallback
        // Averages the 144 pixels of a 12×12 copy, then clamps saturation to 0.25–0.55 and value
        // to 0.3–0.5.
        val s = Bitmap.createScaledBitmap(b, 12, 12, true)
        var r = 0L; var g = 0L; var bl = 0L
        for (x in 0 until 12) for (y in 0 until 12) {
            val p = s.getPixel(x, y); r += Color.red(p); g += Color.green(p); bl += Color.blue(p)
        }
        // mantém a tonalidade, limita saturação e brilho
        val hsv = FloatArray(3)
        Color.RGBToHSV((r / 144).toInt(), (g / 144).toInt(), (bl / 144).toInt(), hsv)
        hsv[1] = hsv[1].coerceIn(0.25f, 0.55f)
        hsv[2] = hsv[2].coerceAtMost(0.5f).coerceAtLeast(0.3f)
        return Color.HSVToColor(hsv)
    }
}
