/*
 * Application subclass that calls Lang.init before any activity is created.
 */
package pt.allelio.receitas

import android.app.Application

/** Inicializa o idioma da app. */
class App : Application() {
    override fun onCreate() { super.onCreate(); Lang.init(this) }
}
