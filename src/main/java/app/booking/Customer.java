/*
 * Models a booking customer whose id and names fix its identity, equality, hash and sort order.
 * Active, checked-in, deleted, next appointment and product ids are mutable state, refreshed
 * through applyUpdate. The nested factory builds instances from JSON and also hands out a shared
 * placeholder with id -1. Registered listeners hear only about product id changes made by
 * applyUpdate.
 */
package app.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tracking.ChangeListener;
import data.Updatable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Customer implements Comparable<Customer>, Updatable<Customer> {

	private boolean active;

	private boolean checkedIn;

	private boolean deleted;

	private final String firstName;

	private final long id;

	private final String lastName;

	private Date nextAppointmentTime;

	private List<Long> productIds;

	/**
	 * Notified only from applyUpdate, and only when the product ids change.
	 */
	private final List<ChangeListener> listeners;

	public Customer(long id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;

		this.listeners = new ArrayList<>(1);
	}

	public final void addListener(ChangeListener listener) {
		Intrinsics.checkNotNullParameter(listener, "listener");
		listeners.add(listener);
	}

	@Override
	public int compareTo(Customer other) {
		return compareByName(other);
	}

	public int compareByName(Customer other) {
		Intrinsics.checkNotNullParameter(other, "other");
		// Customers with non-negative ids sort by last name, falling back to the full name when
		// the last name is null. If either id is negative, the ids are compared numerically, so
		// the placeholder with id -1 sorts before customer 5.
		if (this.id >= 0 && other.id >= 0) {
			final String tfl = lastName == null ? getFullName() : this.lastName;
			final String olast = other.lastName == null ? other.getFullName() : other.lastName;
			return tfl.compareTo(olast);
		}
		return Intrinsics.compare(this.id, other.id);
	}

	public final String getFullName() {
		// Joins first and last name with a space, skipping null parts, then trims. So a null first
		// name with last name Lee gives "Lee", and both null give an empty string.
		return Customer.factory.appendIfPresent(Customer.factory.appendIfPresent(new StringBuilder(50), firstName).append(' '), lastName)
				.toString().trim();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Requires exactly the same class, not a subclass. Only first name, id and last name are
		// compared, so mutable state such as checkedIn never affects equality, which matches
		// hashCode.
		if (!Intrinsics.areEqual(Customer.class, o.getClass())) {
			return false;
		}
		var other = (Customer) o;
		if (firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		}
		else if (!Intrinsics.areEqual(firstName, other.firstName)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		}
		else if (!Intrinsics.areEqual(lastName, other.lastName))
			return false;
		return true;
	}

	/**
	 * @return the id
	 */
	public final long getId() {
		return id;
	}

	/**
	 * @return the nextAppointmentTime
	 */
	public final Date getNextAppointmentTime() {
		return JsonValues.copyDate(nextAppointmentTime);
	}

	/**
	 * @return the productIds
	 */
	public final List<Long> getProductIds() {
		// Returns the stored list reference, the one last set by setProductIds or applyUpdate.
		return productIds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (firstName == null ? 0 : firstName.hashCode());
		// Folds the high and low 32 bits of the id into one int, the same way Long.hashCode does.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (lastName == null ? 0 : lastName.hashCode());
		return result;
	}

	public final void removeListener(ChangeListener listener) {
		Intrinsics.checkNotNullParameter(listener, "listener");
		listeners.remove(listener);
	}

	/**
	 * @param active the active to set
	 */
	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @param checkedIn the checkedIn to set
	 */
	public final void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	/**
	 * @param deleted the deleted to set
	 */
	public final void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @param nextAppointmentTime the nextAppointmentTime to set
	 */
	public final void setNextAppointmentTime(Date nextAppointmentTime) {
		this.nextAppointmentTime = JsonValues.copyDate(nextAppointmentTime);
	}

	/**
	 * @param productIds the productIds to set
	 */
	public final void setProductIds(List<Long> productIds) {
		this.productIds = productIds;
	}

	@Override
	public boolean applyUpdate(Customer newValue) {
		Intrinsics.checkNotNullParameter(newValue, "newValue");
		// Takes each mutable field that differs from newValue and reports whether anything
		// changed; id and names are final and are never updated.
		var mod = false;
		if (newValue.active != active) {
			active = newValue.active;
			mod = true;
		}
		if (newValue.checkedIn != checkedIn) {
			checkedIn = newValue.checkedIn;
			mod = true;
		}
		if (newValue.deleted != deleted) {
			deleted = newValue.deleted;
			mod = true;
		}
		if (!JsonValues.equalsNullSafe(nextAppointmentTime, newValue.nextAppointmentTime)) {
			nextAppointmentTime = newValue.nextAppointmentTime;
			mod = true;
		}
		// Listeners run after productIds is replaced, so they see the new list; changes in the
		// other fields alter state without notifying anyone.
		if (!Intrinsics.areEqual(newValue.productIds, productIds)) {
			productIds = newValue.productIds;
			for (var l : listeners) {
				l.onChanged();
			}
			mod = true;
		}
		return mod;
	}

	@Override
	public String toString() {
		return getFullName();
	}

	public static final class CustomerFactory {

		private CustomerFactory() {
		}

		private StringBuilder appendIfPresent(StringBuilder sb, String s) {
			if (s != null) {
				sb.append(s);
			}
			return sb;
		}

		/**
		 * getLong throws JSONException for an element that is not a number, which aborts the whole
		 * parse.
		 */
		private List<Long> parseProductIds(JSONArray ids) throws JSONException {
			final int len = ids.length();
			var l = new ArrayList<Long>();
			for (int i = 0; i < len; ++i) {
				l.add(ids.getLong(i));
			}
			return l;
		}

		public Customer fromJson(JSONObject json) throws JSONException {
			Intrinsics.checkNotNullParameter(json, "json");
			// The id sits two objects deep, under objectId then idSnapshot. active, deleted,
			// checkedIn and productIds are required and throw JSONException when missing, while
			// the names use optString and become empty strings rather than null when absent.
			var id = JsonValues.INSTANCE.getNestedObject(json, "objectId.idSnapshot").getLong("id");
			var customer = new Customer(id, json.optString("firstName"), json.optString("lastName"));
			customer.setActive(json.getBoolean("active"));
			customer.setDeleted(json.getBoolean("deleted"));
			customer.setCheckedIn(json.getBoolean("checkedIn"));
			var productIds = parseProductIds(json.getJSONArray("productIds"));
			customer.setProductIds(productIds);
			customer.setNextAppointmentTime(JsonValues.parseDateTime(json.optString("nextAppointmentTime")));
			return customer;
		}

		/**
		 * Returns the same shared placeholder on every call, so a change made to it is seen by
		 * every caller.
		 */
		public Customer empty() {
			return Customer.getNextAvailable();
		}
	};

	/**
	 * Its negative id makes compareByName order it by id, ahead of real customers, instead of by
	 * name.
	 */
	private final static Customer NEXT_AVAILABLE = new Customer(-1, "Next", "Available");

	public final static CustomerFactory factory = new CustomerFactory();

	public static final Customer getNextAvailable() {
		return NEXT_AVAILABLE;
	}

}
