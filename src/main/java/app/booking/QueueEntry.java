/*
 * Mutable record of the user's current place in a store's queue: store and queue ids, check-in
 * date, wait times, state and flags. A check-in is written with addCheckIn and cleared with reset.
 * The state is stored as the ordinal of QueueState, not as the enum itself. Wait tracking keeps
 * the first real wait seen after none, and later updates do not overwrite it.
 */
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
     * WAITING's ordinal, 0; public and non-final, so other code can reassign it.
     */
    public static int defaultState = QueueState.WAITING.ordinal();
    private long storeId;
    private long queueId;
    private Date date;
    private String requestedEmployee;
    /**
     * Ordinal of a QueueState, for example 3 for INVITED; reordering the enum constants would
     * change what stored numbers mean.
     */
    private int state;
    private boolean notified;
    private boolean reported;
    private long lastCheckInTime;
    private int initialWaitMinutes;
    private String lastService = "";
    // -2 means no wait known yet
    private int waitMinutes = -2;
    private boolean disclosureAnswer;
    /**
     * Starts as an empty map, and setExtras rejects null, so it is never null.
     */
    private Map extras = kotlin.collections.MapsKt.emptyMap();

    public final void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    /**
     * initialWaitMinutes is set only on the first move from -2 to a real wait. Later updates keep it,
     * until reset puts the wait back to -2.
     */
    public final void setWaitMinutes(int waitMinutes) {
        // Remembers the first wait given after having none
        if (waitMinutes != -2 && this.waitMinutes == -2) {
            this.initialWaitMinutes = waitMinutes;
        }
        this.waitMinutes = waitMinutes;
    }

    /**
     * Goes through setWaitMinutes so the first wait is captured. On a fresh entry, addCheckIn with
     * 15 sets initialWaitMinutes to 15, and a later setWaitMinutes(8) leaves it at 15.
     */
    public final void addCheckIn(long storeId, long queueId, int waitMinutes, Date date, String requestedEmployee) {
        this.storeId = storeId;
        this.queueId = queueId;
        setWaitMinutes(waitMinutes);
        this.date = date;
        this.requestedEmployee = requestedEmployee;
    }

    /**
     * Neither reported nor extras is cleared here. initialWaitMinutes keeps its old value until the
     * next real wait is set.
     */
    public final void reset() {
        storeId = 0L;
        setWaitMinutes(-2);
        queueId = 0L;
        state = QueueState.WAITING.ordinal();
        notified = false;
        date = null;
        requestedEmployee = null;
        lastService = "";
        lastCheckInTime = 0L;
    }

    public final Date getDate() {
        return date;
    }

    public final boolean isNotified() {
        return notified;
    }

    public final long getLastCheckInTime() {
        return lastCheckInTime;
    }

    public final boolean isReported() {
        return reported;
    }

    public final Map getExtras() {
        return extras;
    }

    /**
     * Copies extras into a new map sized one larger, then adds "store" with the store id. Because
     * that put comes last, it replaces any "store" key already in extras, and extras itself is
     * left unchanged.
     */
    public final Map getExtrasWithStore() {
        Map map = new HashMap<>(extras.size() + 1);
        map.putAll(extras);
        map.put("store", storeId);
        return map;
    }

    /**
     * Compares ordinals, so this is true only while state is 3.
     */
    public final boolean isInvited() {
        return state == QueueState.INVITED.ordinal();
    }

    public final long getQueueId() {
        return queueId;
    }

    public final String getLastService() {
        return lastService;
    }

    /**
     * NEARBY's ordinal is 1.
     */
    public final boolean isNearby() {
        return state == QueueState.NEARBY.ordinal();
    }

    public final int getState() {
        return state;
    }

    public final long getStoreId() {
        return storeId;
    }

    public final int getWaitMinutes() {
        return waitMinutes;
    }

    /**
     * Both ids must be non-zero, so this is false before any check-in and after reset.
     */
    public final boolean hasValidIds() {
        return storeId != 0L && queueId != 0L;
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

    public final void setLastCheckInTime(long lastCheckInTime) {
        this.lastCheckInTime = lastCheckInTime;
    }

    public final void setReported(boolean reported) {
        this.reported = reported;
    }

    public final void setExtras(Map extras) {
        Intrinsics.checkNotNullParameter(extras, "<set-?>");
        this.extras = extras;
    }

    public final void setQueueId(long queueId) {
        this.queueId = queueId;
    }

    public final void setLastService(String lastService) {
        Intrinsics.checkNotNullParameter(lastService, "<set-?>");
        this.lastService = lastService;
    }

    public final void setRequestedEmployee(String requestedEmployee) {
        this.requestedEmployee = requestedEmployee;
    }

    public final void setState(int state) {
        this.state = state;
    }

    // The value the status and cancel calls send as the guest
    public final long getGuestId() {
        return lastCheckInTime;
    }

    /**
     * A null id never matches; otherwise the value is unboxed and compared with storeId.
     */
    public final boolean matchesStore(Long storeId) {
        return storeId != null && isStore(storeId);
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
     * This class only ever uses the ordinals, so the order of these constants is part of the
     * stored state.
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
