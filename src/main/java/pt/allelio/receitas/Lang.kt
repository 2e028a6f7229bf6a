/*
 * Keeps the app-wide English flag, derived from the stored lingua preference.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.Locale

// --- Idioma ---
object Lang {
    @Volatile var en = false
        private set

    fun init(ctx: Context) {
        val c = choice(ctx)
        // "en" forces English and "pt" forces Portuguese; with "auto", English is used unless the
        // device language is pt.
        en = c == "en" || (c != "pt" && Locale.getDefault().language != "pt")
    }
    fun choice(ctx: Context): String = Store.prefs(ctx).getString("lingua", "auto")!!
    /**
     * Saves the choice, recomputes the flag, drops cached data and images, and restarts
     * StartActivity in a fresh task.
     */
    fun set(a: Activity, value: String) {
        Store.prefs(a).edit().putString("lingua", value).apply()
        init(a)
        Store.resetCache()
        Images.clear()
        a.startActivity(Intent(a, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
