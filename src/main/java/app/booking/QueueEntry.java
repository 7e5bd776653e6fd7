package app.booking;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QueueEntry {
    public static final Companion companion = new Companion(null);
    /**
     * The state is stored as a QueueState ordinal, so reordering the enum changes the meaning of
     * saved or compared states.
     */
    public static int defaultState = QueueState.WAITING.ordinal();
    private long storeId;
    private long entryId;
    private Date date;
    private String details;
    private int state;
    private boolean notified;
    private boolean reported;
    private long waitTime;
    private int initialPosition;
    private String reportedMessage = "";
    // -2 means no position yet
    private int position = -2;
    private boolean disclosureAnswer;
    private Map extras = kotlin.collections.MapsKt.emptyMap();

    public final void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    /**
     * initialPosition is set only on the first move from -2 to a real position. Later updates keep
     * it, until reset puts the position back to -2.
     */
    public final void setPosition(int position) {
        // Remembers the first position given after having none
        if (position != -2 && this.position == -2) {
            this.initialPosition = position;
        }
        this.position = position;
    }

    public final void set(long storeId, long entryId, int position, Date date, String details) {
        this.storeId = storeId;
        this.entryId = entryId;
        setPosition(position);
        this.date = date;
        this.details = details;
    }

    /**
     * Neither reported nor extras is cleared here. initialPosition keeps its old value until the
     * next real position is set.
     */
    public final void reset() {
        storeId = 0L;
        setPosition(-2);
        entryId = 0L;
        state = QueueState.WAITING.ordinal();
        notified = false;
        date = null;
        details = null;
        reportedMessage = "";
        waitTime = 0L;
    }

    public final Date getDate() {
        return date;
    }

    public final boolean isNotified() {
        return notified;
    }

    public final long getWaitTime() {
        return waitTime;
    }

    public final boolean isReported() {
        return reported;
    }

    public final Map getExtras() {
        return extras;
    }

    /**
     * Returns a copy with "store" added. If extras already holds "store", the store id replaces
     * it.
     */
    public final Map getExtrasWithStore() {
        Map map = new HashMap<>(extras.size() + 1);
        map.putAll(extras);
        map.put("store", storeId);
        return map;
    }

    public final boolean isInvited() {
        return state == QueueState.INVITED.ordinal();
    }

    public final long getEntryId() {
        return entryId;
    }

    public final String getReportedMessage() {
        return reportedMessage;
    }

    public final boolean isNearby() {
        return state == QueueState.NEARBY.ordinal();
    }

    public final int getState() {
        return state;
    }

    public final long getStoreId() {
        return storeId;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Both ids must be non-zero. Zero is the "no entry" value that reset sets.
     */
    public final boolean hasEntry() {
        return storeId != 0L && entryId != 0L;
    }

    public final boolean isStore(long storeId) {
        return this.storeId == storeId;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setNotified(boolean notified) {
        this.notified = notified;
    }

    public final void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public final void setReported(boolean reported) {
        this.reported = reported;
    }

    public final void setExtras(Map extras) {
        Intrinsics.checkNotNullParameter(extras, "<set-?>");
        this.extras = extras;
    }

    public final void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public final void setReportedMessage(String reportedMessage) {
        Intrinsics.checkNotNullParameter(reportedMessage, "<set-?>");
        this.reportedMessage = reportedMessage;
    }

    public final void setDetails(String details) {
        this.details = details;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final long getQueueId() {
        return entryId;
    }

    // The value the status and cancel calls send as the guest
    public final long getGuestId() {
        return waitTime;
    }

    public final boolean hasValidIds() {
        return hasEntry();
    }

    public final boolean matchesStore(Long storeId) {
        return storeId != null && isStore(storeId);
    }

    public final void clear() {
        reset();
    }

    public final int getStatus() {
        return state;
    }

    public final void setStatus(int status) {
        state = status;
    }

    public final int getQueuePosition() {
        return position;
    }

    public final void addCheckIn(long storeId, long checkInId, int minutesWait, Date appointment, String requestedEmployee) {
        set(storeId, checkInId, minutesWait, appointment, requestedEmployee);
    }

    public final void setLastAddress(String address) {
        setReportedMessage(address);
    }

    public final void setLastCheckInTime(long time) {
        waitTime = time;
    }

    public final String getCustomMessage() {
        return reportedMessage;
    }

    // A guest who reported arriving counts as confirmed at stores without online check-in
    public final boolean isPriority() {
        return isNearby();
    }

    public final boolean getDisclosureAnswer() {
        return disclosureAnswer;
    }

    public final void setDisclosureAnswer(boolean answer) {
        disclosureAnswer = answer;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Ordinals are what is stored in state, so the order of these constants matters.
     */
    public enum QueueState {
        WAITING,
        NEARBY,
        CONFIRMED,
        INVITED,
        SERVING,
        FINISHED,
        CANCELLED,
        VOIDED;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }
}
