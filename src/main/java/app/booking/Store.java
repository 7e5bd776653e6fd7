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

/**
 * Holds one store's details plus its products, employees and per-employee wait times, each with
 * its own listener list so a screen can watch only the part it shows.
 */
public final class Store implements Updatable {
   private String brandName;
   private String number;
   private String street;
   private String city;
   private String state;
   private String zipCode;
   private String phone;
   private boolean onlineOrdering;
   private boolean openNow;
   private boolean delivery;
   private boolean driveThru;
   private boolean curbside;
   private boolean pickup;
   private boolean catering;
   private boolean wifi;
   private boolean useCustomFields;
   private String proximity;
   private LatLng location;
   private String name;
   private String street2;
   private SparseArray timeSlots;
   private int waitTimeAvg;
   private int queueLength;
   private int maxCount;
   private int waitTimeMin;
   private int waitTimeMax;
   private int slots;
   private int checkInCount;
   private boolean walkIn;
   private boolean onlineCheckIn;
   private boolean kiosk;
   private long timestamp;
   private int count;
   private Date openDate;
   private List cachedFields;
   private JSONArray rawFormFields;
   private JSONObject translations;
   private final ChangeTrackingList products;
   private final ChangeTrackingList employees;
   private final List productListeners;
   private final List employeeListeners;
   private final List waitTimeListeners;
   private final List storeListeners;
   private LongSparseArray<Integer> waitTimes;
   private long lastProductsUpdate;
   private long lastEmployeesUpdate;
   private long lastWaitTimesUpdate;
   private long lastCountUpdate;
   /**
    * Stateless holder; it adds no members of its own.
    */
   public static final Store.Companion Companion = new Store.Companion();

   public Store() {
      super();
      // Every collection starts empty rather than null, so size checks and lookups work before the
      // first update.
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

   public final void setOnlineOrdering(boolean onlineOrdering) {
      this.onlineOrdering = onlineOrdering;
   }

   public final boolean isOnlineOrdering() {
      return this.onlineOrdering;
   }

   /** Whether the guest picks an employee before checking in. */
   public final boolean allowsEmployeeSelection() {
      return this.onlineOrdering;
   }

   public final void setOpenNow(boolean openNow) {
      this.openNow = openNow;
   }

   public final boolean isOpenNow() {
      return this.openNow;
   }

   /** The store takes appointments ("appointmentBased"), so open times are offered instead of a wait. */
   public final boolean usesAppointments() {
      return this.openNow;
   }

   public final void setDelivery(boolean delivery) {
      this.delivery = delivery;
   }

   public final boolean isDelivery() {
      return this.delivery;
   }

   public final void setDriveThru(boolean driveThru) {
      this.driveThru = driveThru;
   }

   public final boolean isDriveThru() {
      return this.driveThru;
   }

   public final void setCurbside(boolean curbside) {
      this.curbside = curbside;
   }

   public final boolean isCurbside() {
      return this.curbside;
   }

   public final void setPickup(boolean pickup) {
      this.pickup = pickup;
   }

   public final boolean isPickup() {
      return this.pickup;
   }

   public final void setCatering(boolean catering) {
      this.catering = catering;
   }

   public final boolean isCatering() {
      return this.catering;
   }

   public final void setTimeSlots(SparseArray timeSlots) {
      this.timeSlots = timeSlots;
   }

   public final SparseArray getTimeSlots() {
      return this.timeSlots;
   }

   public final void setWifi(boolean wifi) {
      this.wifi = wifi;
   }

   public final boolean isWifi() {
      return this.wifi;
   }

   public final void setQueueLength(int queueLength) {
      this.queueLength = queueLength;
   }

   public final int getQueueLength() {
      return this.queueLength;
   }

   public final void setMaxCount(int maxCount) {
      this.maxCount = maxCount;
   }

   public final int getMaxCount() {
      return this.maxCount;
   }

   public final void setWaitTimeMin(int waitTimeMin) {
      this.waitTimeMin = waitTimeMin;
   }

   public final int getWaitTimeMin() {
      return this.waitTimeMin;
   }

   public final void setWaitTimeMax(int waitTimeMax) {
      this.waitTimeMax = waitTimeMax;
   }

   public final int getWaitTimeMax() {
      return this.waitTimeMax;
   }

   public final void setSlots(int slots) {
      this.slots = slots;
   }

   public final int getSlots() {
      return this.slots;
   }

   public final void setCheckInCount(int checkInCount) {
      this.checkInCount = checkInCount;
   }

   public final int getCheckInCount() {
      return this.checkInCount;
   }

   public final void setWalkIn(boolean walkIn) {
      this.walkIn = walkIn;
   }

   public final boolean isWalkIn() {
      return this.walkIn;
   }

   public final void setOnlineCheckIn(boolean onlineCheckIn) {
      this.onlineCheckIn = onlineCheckIn;
   }

   public final boolean isOnlineCheckIn() {
      return this.onlineCheckIn;
   }

   public final void setKiosk(boolean kiosk) {
      this.kiosk = kiosk;
   }

   public final boolean isKiosk() {
      return this.kiosk;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   /** The store's server id. */
   public final long getId() {
      return this.timestamp;
   }

   public final int getCount() {
      return this.count;
   }

   /** The estimated wait in minutes; negative values are status codes (-2: closed). */
   public final int getWaitMinutes() {
      return this.count;
   }

   /**
    * Also stamps the uptime of the change, so the age of the count can be judged apart from the
    * other data.
    */
   public final void setCount(int count) {
      this.count = count;
      this.lastCountUpdate = SystemClock.uptimeMillis();
   }

   /**
    * Stored and returned as a copy made by JsonValues.copyDate, so callers never share the Date
    * instance held here.
    */
   public final void setOpenDate(Date openDate) {
      this.openDate = JsonValues.copyDate(openDate);
   }

   public final Date getOpenDate() {
      return JsonValues.copyDate(this.openDate);
   }

   /** The next appointment time offered. */
   public final Date getAppointmentTime() {
      return this.getOpenDate();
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

   public final void setWaitTimeAvg(int waitTimeAvg) {
      this.waitTimeAvg = waitTimeAvg;
   }

   public final int getWaitTimeAvg() {
      return this.waitTimeAvg;
   }

   /**
    * The update time is stamped even when the list is unchanged, so a poll that finds nothing new
    * still counts as fresh. Listeners fire only when replaceWith reports a difference.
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

   /**
    * Fields are built once and cached. The category passed on later calls is ignored until
    * updateFrom clears the cache.
    */
   public final List<FormField> getFormFields(String category) {
      if (this.cachedFields == null) {
         List fields;
         if (this.useCustomFields) {
            try {
               // When custom fields fail to parse, the warning is logged and the category defaults
               // are used, so the form is never left without fields.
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
      if (Objects.equals(category, "Gamma-Dynacare")) {
         return FormField.companion.loadSecondaryFields();
      }
      return FormField.companion.loadPrimaryFields();
   }

   /**
    * Looks up today's hours through the Calendar day number. A day with no slot gives null.
    */
   public final Date getTodayCloseTime() {
      DayHours today = this.getDayHoursForCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
      return today != null ? today.getCloseTime() : null;
   }

   public final String getTodayHours() {
      String hours = JsonValues.formatTime(this.getTodayCloseTime());
      return hours != null ? hours : "";
   }

   public final DayHours getDayHours(int dayOfWeek) {
      return (DayHours) this.timeSlots.get(dayOfWeek);
   }

   // Calendar counts from Sunday = 1; time slots run from Monday = 1 to Sunday = 7.
   public final DayHours getDayHoursForCalendarDay(int calendarDay) {
      // Example: Sunday is 1, becomes 0 and maps to 7; Monday is 2 and maps to 1.
      int day = calendarDay - 1;
      return this.getDayHours(day == 0 ? 7 : day);
   }

   /**
    * Same rule as updateProducts: the time is stamped on every call, and listeners fire only on a
    * real change.
    */
   public final void updateEmployees(List employees) {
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

   /**
    * The new map takes the place of the old one only when sizes differ, or a key is absent or its
    * value differs. This way listeners never fire for an identical map.
    */
   public final void updateWaitTimes(LongSparseArray<Integer> empWaitTimes) {
      this.lastWaitTimesUpdate = SystemClock.uptimeMillis();
      LongSparseArray<Integer> current = this.waitTimes;
      boolean changed = current.size() != empWaitTimes.size();

      // The loop stops at the first difference it finds. Equal sizes plus every new key matching
      // means the two maps hold the same entries.
      for (int index = empWaitTimes.size() - 1; index >= 0 && !changed; --index) {
         Integer waitTime = current.get(empWaitTimes.keyAt(index));
         if (waitTime == null || !Objects.equals(waitTime, empWaitTimes.valueAt(index))) {
            changed = true;
         }
      }

      if (changed) {
         this.waitTimes = empWaitTimes;
         for (ChangeListener listener : (List<ChangeListener>) this.waitTimeListeners) {
            listener.onChanged();
         }
      }

   }

   public final long getLastWaitTimesUpdate() {
      return this.lastWaitTimesUpdate;
   }

   /**
    * A negative id stands for no particular employee and gives the store-wide count. An unknown
    * employee gives -1.
    */
   public final int getWaitTimeFor(long empId) {
      if (empId < 0L) {
         return this.getCount();
      }
      return this.waitTimes.get(empId, -1);
   }

   public final void addStoreListener(ChangeListener listener) {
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

   /**
    * Proximity goes in brackets on its own first line only when asked for and non-empty. Street2
    * gets a line only when non-empty. Null street, city, state or zip are appended as the text
    * "null".
    */
   public final String formatAddress(boolean withProximity) {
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
    * Example: count 12 with maxCount 10 gives "10+". A count of -1 gives "N/A" unless maxCount is
    * below it.
    */
   public final String getCountText() {
      int count = this.count;
      int maxCount = this.maxCount;
      if (count > maxCount) {
         return maxCount + "+";
      }
      return count >= 0 ? "" + count : "N/A";
   }

   /**
    * Gives null when there are no translations or the localized value fails JsonValues.isPresent,
    * so callers must handle null.
    */
   public final String getLocalizedString(String key) {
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

   /**
    * True once there are at least as many wait times as employees. Both are empty at first, so
    * this starts out true.
    */
   public final boolean hasAllWaitTimes() {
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
      return this.updateFrom((Store) newValue);
   }

   /**
    * Only a change in count, or in open date while the new value is open now, reports a change and
    * notifies store listeners. All other fields are copied silently.
    */
   public boolean updateFrom(Store newValue) {
      boolean changed = this.count != newValue.getCount();

      this.count = newValue.getCount();
      // The open date is taken over only when the new value is open now; otherwise the old date
      // stays.
      if (newValue.openNow) {
         Date newOpenDate = newValue.getOpenDate();
         if (!changed) {
            changed = newOpenDate != this.openDate && (newOpenDate == null || !Objects.equals(newOpenDate, this.openDate));
         }

         this.openDate = newOpenDate;
      }

      if (changed) {
         // Listeners run before the remaining fields are copied, so at that point they see the new
         // count and open date next to the old address and flags.
         for (ChangeListener listener : (List<ChangeListener>) this.storeListeners) {
            listener.onChanged();
         }
      }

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
      this.onlineOrdering = newValue.onlineOrdering;
      this.openNow = newValue.openNow;
      this.delivery = newValue.delivery;
      this.driveThru = newValue.driveThru;
      this.curbside = newValue.curbside;
      this.pickup = newValue.pickup;
      this.catering = newValue.catering;
      this.wifi = newValue.wifi;
      this.useCustomFields = newValue.useCustomFields;
      this.rawFormFields = newValue.rawFormFields;
      // Cleared because the raw fields or the flag may have changed, so getFormFields rebuilds the
      // fields on its next call.
      this.cachedFields = null;
      this.translations = newValue.translations;
      this.waitTimeAvg = newValue.waitTimeAvg;
      this.queueLength = newValue.queueLength;
      this.maxCount = newValue.maxCount;
      this.waitTimeMin = newValue.waitTimeMin;
      this.waitTimeMax = newValue.waitTimeMax;
      this.slots = newValue.slots;
      this.checkInCount = newValue.checkInCount;
      this.walkIn = newValue.walkIn;
      this.onlineCheckIn = newValue.onlineCheckIn;
      this.kiosk = newValue.kiosk;
      return changed;
   }

   /**
    * Looks up address and name text by key; any other key gives null.
    */
   public final Object getFieldValue(String key) {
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
