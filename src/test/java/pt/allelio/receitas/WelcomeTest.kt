/*
 * Opens the welcome screen for a registered tester and checks that it shows a clock, a greeting by
 * first name and a photo caption naming a catalogue recipe with a photo, and that tapping Entrar
 * starts StartActivity.
 */
package pt.allelio.receitas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Before fun setUp() = TestKit.fresh()

    @Test fun welcomeGreetsShowsPhotoAndEntersHome() {
        TestKit.registered()
        val a = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        TestKit.idle()
        val t = TestKit.texts(a)
        assertTrue(t.toString(), t.any { Regex("\\d\\d:\\d\\d").matches(it) })
        assertTrue(t.toString(), t.any { Regex("(Bom dia|Boa tarde|Boa noite), Ana\\.").matches(it) })
        // first throws if no shown text carries the caption prefix.
        val photo = t.first { it.startsWith("Na foto: ") }.removePrefix("Na foto: ")
        assertTrue(photo, Store.catalogue(a).any { it.title == photo && it.photo != null })
        TestKit.tap(a, "Entrar")
        // The shadow records the started intent without launching it.
        assertEquals(StartActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
