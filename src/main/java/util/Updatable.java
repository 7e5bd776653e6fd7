package util;

/** An object that tells whether replacing it by an equal newer copy counts as a change. */
public interface Updatable<T> {
	/**
	 * Asked only when the new value equals this one; true lets the newer copy replace it.
	 */
	boolean canChangeTo(T newValue);
}
