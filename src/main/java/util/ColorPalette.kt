package util

import android.content.res.Resources
import android.graphics.Color
import java.io.IOException

/** Colour strings from the brand configuration, and the raw JSON resources they come from. */
object ColorPalette {
    /** "#RRGGBB" or "#AARRGGBB" (or a colour name) as a colour int; null when empty or unparsable. */
    @JvmStatic
    fun parseColor(value: String?): Int? {
        // Null and "" give null without calling the parser.
        if (value.isNullOrEmpty()) {
            return null
        }
        return try {
            // Surrounding spaces are trimmed first; a value the parser rejects gives null instead
            // of throwing.
            Color.parseColor(value.trim())
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The stream is closed even when reading fails; the bytes are decoded as UTF-8.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readRawResource(resources: Resources, resId: Int): String =
        resources.openRawResource(resId).use { it.readBytes().toString(Charsets.UTF_8) }
}
