package fetch

/**
 * How a store search was started: by the user (manual) or by the app on its own (automatic, e.g.
 * the periodic refresh), around an address or around the device location.
 */
enum class FetchMode(private val automatic: Boolean, private val byLocation: Boolean) {
    /**
     * Arguments are automatic, then byLocation. asRefresh and asStartup map each mode by
     * byLocation alone.
     */
    MANUAL_ADDRESS(false, false),
    AUTO_ADDRESS(true, false),
    MANUAL_LOCATION(false, true),
    AUTO_LOCATION(true, true);

    fun isAutomatic(): Boolean = automatic

    /** The same search re-run by the refresh timer. */
    fun asRefresh(): FetchMode = if (byLocation) AUTO_LOCATION else AUTO_ADDRESS

    /** The mode a new session resumes in: the saved address is searched again, location is followed. */
    fun asStartup(): FetchMode = if (byLocation) AUTO_LOCATION else MANUAL_ADDRESS
}
