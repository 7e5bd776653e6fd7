package models

/** Small helpers for the locator screen. */
object AppUtils {
    /** Most stores one search asks for; the map shows at most 90. */
    private const val MAX_RESULTS = 90

    /**
     * Java callers get a static method; the cap is fixed at 90.
     */
    @JvmStatic
    fun maxResults(): Int = MAX_RESULTS
}
