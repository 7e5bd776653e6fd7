/*
 * Keeps one store's details for the booking screens and folds fresh copies of them into itself.
 * Plain fields carry address, policy flags and display limits. Products, employees and
 * per-employee wait times each change only through their own update method, which stamps the
 * uptime and notifies that collection's listener list only when the content differs. updateFrom,
 * reached through Updatable.update, copies another Store's fields into this one and tells store
 * listeners when the wait or appointment time moved. Form fields are built lazily and cached until
 * updateFrom clears them, and localized texts are read on demand from the translations JSON.
 */
package app.booking;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.ChangeListener;
import tracking.ChangeTrackingList;
import tracking.Updatable;

public final class Store implements Updatable {
   private String brandName;
   private String number;
   private String street;
   private String city;
   private String state;
   private String zipCode;
   private String phone;
   private boolean chooseEmployee;
   private boolean appointmentBased;
   private boolean collectMultipleNames;
   private boolean beforeOpenSameDay;
   private boolean checkInBeforeOpenAllowed;
   private boolean checkInAllowedNow;
   private boolean checkInDisabled;
   private boolean shouldEncryptCustomers;
   private boolean useCustomFields;
   private String proximity;
   private LatLng location;
   private String name;
   private String street2;
   /**
    * Keyed by ISO weekday, Monday = 1 to Sunday = 7, with DayHours values; getDayHours casts
    * whatever it finds.
    */
   private SparseArray timeSlots;
   private int minutesUntilClose;
   private int minutesAfterOpen;
   private int maxWaitTimeForDisplay;
   private int minutesUnavailableAfterOpening;
   private int minutesUnavailableBeforeClosing;
   private int stateFlag;
   private int mapIconOffsetDirection;
   private boolean inviteEnabled;
   private boolean requireArrivalConfirmation;
   private boolean requireMessagingForInvite;
   private long id;
   private int waitMinutes;
   private Date nextAppointmentTime;
   /**
    * Null until getFormFields first builds it, and set back to null by updateFrom.
    */
   private List cachedFields;
   private JSONArray rawFormFields;
   private JSONObject translations;
   /**
    * replaceWith's boolean result decides whether productListeners or employeeListeners run.
    */
   private final ChangeTrackingList products;
   private final ChangeTrackingList employees;
   /**
    * Each list is notified by one method: products by updateProducts, employees by
    * updateEmployees, wait times by updateWaitTimes, and store listeners by updateFrom.
    */
   private final List productListeners;
   private final List employeeListeners;
   private final List waitTimeListeners;
   private final List storeListeners;
   /**
    * Employee id to wait minutes; updateWaitTimes swaps in a whole new array and never edits this
    * one in place.
    */
   private LongSparseArray<Integer> waitTimes;
   /**
    * Stamps from SystemClock.uptimeMillis, taken on every update call whether or not the content
    * changed; uptime pauses in deep sleep and restarts at boot, so these only compare with other
    * uptime readings.
    */
   private long lastProductsUpdate;
   private long lastEmployeesUpdate;
   private long lastWaitTimesUpdate;
   private long lastWaitMinutesUpdate;
   public static final Store.Companion Companion = new Store.Companion();

   /**
    * Collections start empty so size checks and getters work before the first update; location,
    * translations and the text fields stay null.
    */
   public Store() {
      super();
      this.timeSlots = new SparseArray();
      this.products = new ChangeTrackingList(0);
      this.employees = new ChangeTrackingList(0);
      this.waitTimes = new LongSparseArray<>();
      this.rawFormFields = new JSONArray();
      this.productListeners = new ArrayList(1);
      this.employeeListeners = new ArrayList(1);
      this.waitTimeListeners = new ArrayList(1);
      this.storeListeners = new ArrayList(1);
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final String getName() {
      return this.name;
   }

   public final void setStreet(String street) {
      this.street = street;
   }

   public final String getStreet() {
      return this.street;
   }

   public final void setStreet2(String street2) {
      this.street2 = street2;
   }

   public final String getStreet2() {
      return this.street2;
   }

   public final void setCity(String city) {
      this.city = city;
   }

   public final String getCity() {
      return this.city;
   }

   public final void setState(String state) {
      this.state = state;
   }

   public final String getState() {
      return this.state;
   }

   public final void setZipCode(String zipCode) {
      this.zipCode = zipCode;
   }

   public final String getZipCode() {
      return this.zipCode;
   }

   public final void setPhone(String phone) {
      this.phone = phone;
   }

   public final String getPhone() {
      return this.phone;
   }

   public final void setChooseEmployee(boolean chooseEmployee) {
      this.chooseEmployee = chooseEmployee;
   }

   /** Whether the guest picks an employee before checking in. */
   public final boolean isChooseEmployee() {
      return this.chooseEmployee;
   }

   public final void setAppointmentBased(boolean appointmentBased) {
      this.appointmentBased = appointmentBased;
   }

   /** The store takes appointments, so open times are offered instead of a wait. */
   public final boolean isAppointmentBased() {
      return this.appointmentBased;
   }

   public final void setCollectMultipleNames(boolean collectMultipleNames) {
      this.collectMultipleNames = collectMultipleNames;
   }

   public final boolean isCollectMultipleNames() {
      return this.collectMultipleNames;
   }

   public final void setBeforeOpenSameDay(boolean beforeOpenSameDay) {
      this.beforeOpenSameDay = beforeOpenSameDay;
   }

   public final boolean isBeforeOpenSameDay() {
      return this.beforeOpenSameDay;
   }

   public final void setCheckInBeforeOpenAllowed(boolean checkInBeforeOpenAllowed) {
      this.checkInBeforeOpenAllowed = checkInBeforeOpenAllowed;
   }

   public final boolean isCheckInBeforeOpenAllowed() {
      return this.checkInBeforeOpenAllowed;
   }

   public final void setCheckInAllowedNow(boolean checkInAllowedNow) {
      this.checkInAllowedNow = checkInAllowedNow;
   }

   public final boolean isCheckInAllowedNow() {
      return this.checkInAllowedNow;
   }

   public final void setCheckInDisabled(boolean checkInDisabled) {
      this.checkInDisabled = checkInDisabled;
   }

   public final boolean isCheckInDisabled() {
      return this.checkInDisabled;
   }

   public final void setTimeSlots(SparseArray timeSlots) {
      this.timeSlots = timeSlots;
   }

   public final SparseArray getTimeSlots() {
      return this.timeSlots;
   }

   public final void setShouldEncryptCustomers(boolean shouldEncryptCustomers) {
      this.shouldEncryptCustomers = shouldEncryptCustomers;
   }

   public final boolean isShouldEncryptCustomers() {
      return this.shouldEncryptCustomers;
   }

   public final void setMinutesAfterOpen(int minutesAfterOpen) {
      this.minutesAfterOpen = minutesAfterOpen;
   }

   public final int getMinutesAfterOpen() {
      return this.minutesAfterOpen;
   }

   public final void setMaxWaitTimeForDisplay(int maxWaitTimeForDisplay) {
      this.maxWaitTimeForDisplay = maxWaitTimeForDisplay;
   }

   public final int getMaxWaitTimeForDisplay() {
      return this.maxWaitTimeForDisplay;
   }

   public final void setMinutesUnavailableAfterOpening(int minutesUnavailableAfterOpening) {
      this.minutesUnavailableAfterOpening = minutesUnavailableAfterOpening;
   }

   public final int getMinutesUnavailableAfterOpening() {
      return this.minutesUnavailableAfterOpening;
   }

   public final void setMinutesUnavailableBeforeClosing(int minutesUnavailableBeforeClosing) {
      this.minutesUnavailableBeforeClosing = minutesUnavailableBeforeClosing;
   }

   public final int getMinutesUnavailableBeforeClosing() {
      return this.minutesUnavailableBeforeClosing;
   }

   public final void setStateFlag(int stateFlag) {
      this.stateFlag = stateFlag;
   }

   public final int getStateFlag() {
      return this.stateFlag;
   }

   public final void setMapIconOffsetDirection(int mapIconOffsetDirection) {
      this.mapIconOffsetDirection = mapIconOffsetDirection;
   }

   public final int getMapIconOffsetDirection() {
      return this.mapIconOffsetDirection;
   }

   public final void setInviteEnabled(boolean inviteEnabled) {
      this.inviteEnabled = inviteEnabled;
   }

   public final boolean isInviteEnabled() {
      return this.inviteEnabled;
   }

   public final void setRequireArrivalConfirmation(boolean requireArrivalConfirmation) {
      this.requireArrivalConfirmation = requireArrivalConfirmation;
   }

   public final boolean isRequireArrivalConfirmation() {
      return this.requireArrivalConfirmation;
   }

   public final void setRequireMessagingForInvite(boolean requireMessagingForInvite) {
      this.requireMessagingForInvite = requireMessagingForInvite;
   }

   public final boolean isRequireMessagingForInvite() {
      return this.requireMessagingForInvite;
   }

   public final void setId(long id) {
      this.id = id;
   }

   /** The store's server id. */
   public final long getId() {
      return this.id;
   }

   /** The estimated wait in minutes; negative values are status codes (-2: closed). */
   public final int getWaitMinutes() {
      return this.waitMinutes;
   }

   /**
    * Also stamps the uptime of the change, so the age of the wait can be judged apart from the
    * other data.
    */
   public final void setWaitMinutes(int waitMinutes) {
      this.waitMinutes = waitMinutes;
      this.lastWaitMinutesUpdate = SystemClock.uptimeMillis();
   }

   public final void setNextAppointmentTime(Date nextAppointmentTime) {
      this.nextAppointmentTime = JsonValues.copyDate(nextAppointmentTime);
   }

   /** The next appointment time offered. */
   public final Date getNextAppointmentTime() {
      return JsonValues.copyDate(this.nextAppointmentTime);
   }

   public final void setUseCustomFields(boolean useCustomFields) {
      this.useCustomFields = useCustomFields;
   }

   public final void setNumber(String number) {
      this.number = number;
   }

   public final String getNumber() {
      return this.number;
   }

   public final boolean isUseCustomFields() {
      return this.useCustomFields;
   }

   public final void setBrandName(String brandName) {
      this.brandName = brandName;
   }

   public final String getBrandName() {
      return this.brandName;
   }

   public final void setLocation(LatLng location) {
      this.location = location;
   }

   public final void setMinutesUntilClose(int minutesUntilClose) {
      this.minutesUntilClose = minutesUntilClose;
   }

   public final int getMinutesUntilClose() {
      return this.minutesUntilClose;
   }

   /**
    * The stamp is taken before the comparison, so it records the last attempt, not the last
    * change.
    */
   public final void updateProducts(List products) {
      this.lastProductsUpdate = SystemClock.uptimeMillis();
      if (this.products.replaceWith(products)) {
         for (ChangeListener listener : (List<ChangeListener>) this.productListeners) {
            listener.onChanged();
         }
      }

   }

   public final long getLastProductsUpdate() {
      return this.lastProductsUpdate;
   }

   public final LatLng getLocation() {
      return this.location;
   }

   public final List<Product> getProducts() {
      // A read-only view; products is final, so the view stays bound to the list that later calls
      // to updateProducts act on.
      return Collections.unmodifiableList(this.products);
   }

   public final void setProximity(String proximity) {
      this.proximity = proximity;
   }

   public final String getProximity() {
      return this.proximity;
   }

   public final void setRawFormFields(JSONArray rawFormFields) {
      this.rawFormFields = rawFormFields;
   }

   public final JSONArray getRawFormFields() {
      return this.rawFormFields;
   }

   public final void setTranslations(JSONObject translations) {
      this.translations = translations;
   }

   public final JSONObject getTranslations() {
      return this.translations;
   }

   public final List<FormField> getFormFields(String category) {
      // The category matters only on the first call after construction or updateFrom; later calls
      // return the cached list whatever category they pass. Custom fields that fail to parse are
      // logged and replaced by the built-in set for the category.
      if (this.cachedFields == null) {
         List fields;
         if (this.useCustomFields) {
            try {
               fields = FormField.companion.parseFields(this.rawFormFields);
            } catch (JSONException e) {
               Log.w("FormField", "error parsing custom fields", e);
               fields = this.loadFormFields(category);
            }
         } else {
            fields = this.loadFormFields(category);
         }

         this.cachedFields = fields;
      }

      return this.cachedFields;
   }

   private final List loadFormFields(String category) {
      // An exact, case-sensitive match picks the secondary set; any other value, null included,
      // gets the primary set.
      if (Objects.equals(category, "Gamma-Dynacare")) {
         return FormField.companion.loadSecondaryFields();
      }
      return FormField.companion.loadPrimaryFields();
   }

   /**
    * Looks up today's hours through the Calendar day number. A day with no slot gives null.
    */
   public final Date getTodayCloseTime() {
      // Calendar.getInstance uses the default time zone and locale, so "today" follows the device
      // settings.
      DayHours today = this.getDayHoursForCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
      return today != null ? today.getCloseTime() : null;
   }

   public final String getTodayHours() {
      // Only the close time is formatted; a null result from JsonValues.formatTime becomes an
      // empty string.
      String hours = JsonValues.formatTime(this.getTodayCloseTime());
      return hours != null ? hours : "";
   }

   public final DayHours getDayHours(int dayOfWeek) {
      // SparseArray.get returns null for a day with no entry.
      return (DayHours) this.timeSlots.get(dayOfWeek);
   }

   // Calendar counts from Sunday = 1; time slots run from Monday = 1 to Sunday = 7.
   public final DayHours getDayHoursForCalendarDay(int calendarDay) {
      // Example: Calendar.SUNDAY (1) gives 0, which becomes 7; Calendar.MONDAY (2) gives 1;
      // Calendar.SATURDAY (7) gives 6.
      int day = calendarDay - 1;
      return this.getDayHours(day == 0 ? 7 : day);
   }

   public final void updateEmployees(List employees) {
      // Same pattern as updateProducts: stamp first, then notify employeeListeners only when
      // replaceWith reports a change.
      this.lastEmployeesUpdate = SystemClock.uptimeMillis();
      if (this.employees.replaceWith(employees)) {
         for (ChangeListener listener : (List<ChangeListener>) this.employeeListeners) {
            listener.onChanged();
         }
      }

   }

   public final long getLastEmployeesUpdate() {
      return this.lastEmployeesUpdate;
   }

   public final List<Customer> getEmployees() {
      return Collections.unmodifiableList(this.employees);
   }

   public final boolean hasEmployees() {
      return this.employees.size() > 0;
   }

   public final void updateWaitTimes(LongSparseArray<Integer> empWaitTimes) {
      this.lastWaitTimesUpdate = SystemClock.uptimeMillis();
      LongSparseArray<Integer> current = this.waitTimes;
      // Different sizes settle the answer; with equal sizes, every new key must already exist with
      // an equal value, which makes the two maps identical.
      boolean changed = current.size() != empWaitTimes.size();

      // Stops at the first difference. Example: current {5: 10}, new {5: 12}; sizes match,
      // current.get(5) is 10, not 12, so changed becomes true.
      for (int index = empWaitTimes.size() - 1; index >= 0 && !changed; --index) {
         Integer waitTime = current.get(empWaitTimes.keyAt(index));
         if (waitTime == null || !Objects.equals(waitTime, empWaitTimes.valueAt(index))) {
            changed = true;
         }
      }

      if (changed) {
         // The caller's array itself is kept, so later edits the caller makes to it show up here
         // without any listener running.
         this.waitTimes = empWaitTimes;
         for (ChangeListener listener : (List<ChangeListener>) this.waitTimeListeners) {
            listener.onChanged();
         }
      }

   }

   public final long getLastWaitTimesUpdate() {
      return this.lastWaitTimesUpdate;
   }

   public final int getWaitTimeFor(long empId) {
      // A negative id asks for the store-wide wait; an employee with no entry yields -1.
      if (empId < 0L) {
         return this.getWaitMinutes();
      }
      return this.waitTimes.get(empId, -1);
   }

   public final void addStoreListener(ChangeListener listener) {
      // Listeners are held in plain lists, so adding one twice makes it run twice per change, and
      // each remove call takes out only the first occurrence.
      this.storeListeners.add(listener);
   }

   public final void removeStoreListener(ChangeListener listener) {
      this.storeListeners.remove(listener);
   }

   public final void addProductListener(ChangeListener listener) {
      this.productListeners.add(listener);
   }

   public final void removeProductListener(ChangeListener listener) {
      this.productListeners.remove(listener);
   }

   public final void addEmployeeListener(ChangeListener listener) {
      this.employeeListeners.add(listener);
   }

   public final void removeEmployeeListener(ChangeListener listener) {
      this.employeeListeners.remove(listener);
   }

   public final void addWaitTimeListener(ChangeListener listener) {
      this.waitTimeListeners.add(listener);
   }

   public final void removeWaitTimeListener(ChangeListener listener) {
      this.waitTimeListeners.remove(listener);
   }

   public final String getEmergencyMessage() {
      return this.getLocalizedString("emergency");
   }

   public final String getMapIconCheckInText() {
      return this.getLocalizedString("mapIconCheckInText");
   }

   public final String getMapIconCheckInColor() {
      return this.getLocalizedString("mapIconCheckInColor");
   }

   public final String getMessage() {
      return this.getLocalizedString("message");
   }

   public final String getHoursFooter() {
      return this.getLocalizedString("hoursFooter");
   }

   public final String formatAddress(boolean withProximity) {
      // Builds up to four lines: "(proximity)" when requested and non-empty, the street, street2
      // when non-empty, then "city, state zip". A null street, city, state or zip is appended by
      // StringBuilder as the text "null".
      StringBuilder builder = new StringBuilder();
      String proximity = this.proximity;
      String street2 = this.street2;
      if (withProximity && proximity != null && proximity.length() > 0) {
         builder.append('(');
         builder.append(proximity);
         builder.append(")\n");
      }

      builder.append(this.street);
      if (street2 != null && street2.length() > 0) {
         builder.append('\n');
         builder.append(street2);
      }

      builder.append('\n');
      builder.append(this.city);
      builder.append(", ");
      builder.append(this.state);
      builder.append(' ');
      builder.append(this.zipCode);
      return builder.toString();
   }

   // Bit 0 of the mask marks withProximity as left out, which then defaults to true.
   public static String formatAddress$default(Store store, boolean withProximity, int mask, Object unused) {
      return store.formatAddress((mask & 1) != 0 ? true : withProximity);
   }

   public final String getAddressLine() {
      // Single-line form that leaves out street2 and proximity, joined as "street, city, state
      // zip".
      StringBuilder builder = new StringBuilder();
      builder.append(this.street);
      builder.append(", ");
      builder.append(this.city);
      builder.append(", ");
      builder.append(this.state);
      builder.append(' ');
      builder.append(this.zipCode);
      return builder.toString();
   }

   /**
    * Example: a wait of 12 with maxWaitTimeForDisplay 10 gives "10+". A wait of -1 gives "N/A"
    * unless maxWaitTimeForDisplay is below it.
    */
   public final String getWaitText() {
      int waitMinutes = this.waitMinutes;
      int maxWaitTimeForDisplay = this.maxWaitTimeForDisplay;
      // A wait equal to the limit is shown as is: 10 with limit 10 gives "10", and 0 gives "0".
      if (waitMinutes > maxWaitTimeForDisplay) {
         return maxWaitTimeForDisplay + "+";
      }
      return waitMinutes >= 0 ? "" + waitMinutes : "N/A";
   }

   public final String getLocalizedString(String key) {
      // The locale is read on each call, so a change of device language applies without reloading
      // translations. Null comes back when there are no translations or JsonValues.isPresent
      // rejects the value.
      if (this.translations != null) {
         JsonValues jsonValues = JsonValues.INSTANCE;
         Locale locale = Locale.getDefault();
         String value = jsonValues.getLocalizedValue(locale, this.translations, key).toString();
         if (jsonValues.isPresent(value)) {
            return value;
         }
      }

      return null;
   }

   public final boolean hasAllWaitTimes() {
      // Compares counts only, not which employees have entries: three employees and three wait
      // entries give true whatever their ids.
      return this.waitTimes.size() >= this.employees.size();
   }

   public final boolean hasProducts() {
      return this.products.size() > 0;
   }

   /** Whether the store can have a marker on the map: it has a location. */
   public final boolean isVisible() {
      return this.location != null;
   }

   @Override
   public boolean update(Object newValue) {
      // Anything other than a Store fails the cast with ClassCastException.
      return this.updateFrom((Store) newValue);
   }

   /**
    * Only a change in wait, or in next appointment time while the new value is appointment-based,
    * reports a change and notifies store listeners. All other fields are copied silently.
    */
   public boolean updateFrom(Store newValue) {
      // Compared before the overwrite below, which would otherwise hide the difference.
      boolean changed = this.waitMinutes != newValue.getWaitMinutes();

      this.waitMinutes = newValue.getWaitMinutes();
      // The appointment time is taken over only when the new value is appointment-based; otherwise
      // the old time stays.
      if (newValue.appointmentBased) {
         Date newAppointmentTime = newValue.getNextAppointmentTime();
         if (!changed) {
            // True when the references differ and the values are unequal: null to a date, a date
            // to null, or two different dates; two equal Date objects count as unchanged.
            changed = newAppointmentTime != this.nextAppointmentTime && (newAppointmentTime == null || !Objects.equals(newAppointmentTime, this.nextAppointmentTime));
         }

         // Assigned straight to the field rather than through setNextAppointmentTime.
         this.nextAppointmentTime = newAppointmentTime;
      }

      if (changed) {
         // Listeners run before the remaining fields are copied, so at that point they see the new
         // wait and appointment time next to the old address and flags.
         for (ChangeListener listener : (List<ChangeListener>) this.storeListeners) {
            listener.onChanged();
         }
      }

      // timeSlots, rawFormFields and translations are taken by reference, so this Store and
      // newValue share those objects afterwards. Products, employees, wait times, listeners and
      // update stamps are left untouched.
      this.location = newValue.location;
      this.brandName = newValue.brandName;
      this.name = newValue.name;
      this.number = newValue.number;
      this.street = newValue.street;
      this.street2 = newValue.street2;
      this.proximity = newValue.proximity;
      this.city = newValue.city;
      this.state = newValue.state;
      this.zipCode = newValue.zipCode;
      this.phone = newValue.phone;
      this.timeSlots = newValue.timeSlots;
      this.chooseEmployee = newValue.chooseEmployee;
      this.appointmentBased = newValue.appointmentBased;
      this.collectMultipleNames = newValue.collectMultipleNames;
      this.beforeOpenSameDay = newValue.beforeOpenSameDay;
      this.checkInBeforeOpenAllowed = newValue.checkInBeforeOpenAllowed;
      this.checkInAllowedNow = newValue.checkInAllowedNow;
      this.checkInDisabled = newValue.checkInDisabled;
      this.shouldEncryptCustomers = newValue.shouldEncryptCustomers;
      this.useCustomFields = newValue.useCustomFields;
      this.rawFormFields = newValue.rawFormFields;
      // Clearing the cache makes the next getFormFields rebuild from the new rawFormFields and
      // useCustomFields.
      this.cachedFields = null;
      this.translations = newValue.translations;
      this.minutesUntilClose = newValue.minutesUntilClose;
      this.minutesAfterOpen = newValue.minutesAfterOpen;
      this.maxWaitTimeForDisplay = newValue.maxWaitTimeForDisplay;
      this.minutesUnavailableAfterOpening = newValue.minutesUnavailableAfterOpening;
      this.minutesUnavailableBeforeClosing = newValue.minutesUnavailableBeforeClosing;
      this.stateFlag = newValue.stateFlag;
      this.mapIconOffsetDirection = newValue.mapIconOffsetDirection;
      this.inviteEnabled = newValue.inviteEnabled;
      this.requireArrivalConfirmation = newValue.requireArrivalConfirmation;
      this.requireMessagingForInvite = newValue.requireMessagingForInvite;
      return changed;
   }

   public final Object getFieldValue(String key) {
      // Only ten text fields can be reached by key; an unknown key returns null, the same as a
      // known field that holds null.
      switch (key) {
      case "street2":
         return this.street2;
      case "number":
         return this.number;
      case "street":
         return this.street;
      case "brandName":
         return this.brandName;
      case "proximity":
         return this.proximity;
      case "zipCode":
         return this.zipCode;
      case "city":
         return this.city;
      case "name":
         return this.name;
      case "phone":
         return this.phone;
      case "state":
         return this.state;
      default:
         break;
      }

      return null;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
