/*
 * Finds the first duration written in a recipe step and turns it into seconds, and formats second
 * counts as a short label or a clock face.
 */
package pt.allelio.receitas

/**
 * Encontra durações ditas num passo.
 * "Reduza o lume para médio e deixe ferver por 45 minutos."      → 45 min
 * "Cozinhe por 10 a 15 minutos em lume brando."                   → 15 min (o fim)
 * "1 a 2 minutos de cada lado."                                   → 2 min
 * "Os parágrafos quase nunca têm uma temperatura ou uma duração." → null
 */
object Timers {

    /**
     * Group 1 is the number, group 2 is an optional upper bound after "a", "to", a hyphen or a
     * dash, and group 3 is the unit; decimal commas are accepted. Only the first match in the step
     * counts.
     */
    private val re = Regex(
        """(\d+(?:[.,]\d+)?)(?:\s*(?:a|to|-|–)\s*(\d+(?:[.,]\d+)?))?\s*(min\b|mins?\b|minutos?|minutes?|h\b|hrs?\b|horas?|hours?|seg|segundos?|secs?\b|seconds?)""",
        RegexOption.IGNORE_CASE,
    )

    fun fromStep(s: String): Int? {
        val m = re.find(s) ?: return null
        val a = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        // The upper bound of a range is used, and without one b equals a; "1,5 h" becomes 1.5 and
        // then 5400 s.
        val b = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: a
        // Every minute spelling falls through to the else branch and is multiplied by 60.
        val seconds = when (m.groupValues[3].lowercase()) {
            "h", "hr", "hrs" -> b * 3600
            "hora", "horas", "hour", "hours" -> b * 3600
            "seg", "segundo", "segundos", "sec", "secs", "second", "seconds" -> b
            else -> b * 60
        }.toInt()
        // Out-of-range values give null: "5 seg" gives 5 and "24 horas" gives 86400.
        return seconds.takeIf { it in 10..43_200 }   // entre 10 s e 12 h
    }

    /**
     * 7200 gives "2 h", 5400 gives "1 h 30 min", and 90 gives "1 min" because leftover seconds are
     * dropped.
     */
    fun label(sec: Int): String = when {
        sec >= 3600 && sec % 3600 == 0 -> "${sec / 3600} h"
        sec >= 3600 -> "${sec / 3600} h ${(sec % 3600) / 60} min"
        sec >= 60 -> "${sec / 60} min"
        else -> "$sec s"
    }

    /**
     * 3725 gives "1:02:05" and 125 gives "02:05"; String.format uses the default locale.
     */
    fun clock(sec: Int): String = when {
        sec >= 3600 -> String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
        else -> String.format("%02d:%02d", sec / 60, sec % 60)
    }
}
