package data;

/** An object that takes over the changed state of a newer copy of itself. */
public interface Updatable<T> {
	/** @return whether anything changed */
	boolean applyUpdate(T newValue);
}
