package tasks

import android.util.Log

/** Writes a list to the log, one line per element. */
object ColorPalette {
    @JvmStatic
    fun logLines(tag: String, lines: List<*>) {
        // Logs each element at error level, indented four spaces; an empty list logs nothing.
        for (line in lines) {
            Log.e(tag, "    $line")
        }
    }
}
