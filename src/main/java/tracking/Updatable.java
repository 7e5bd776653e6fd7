package tracking;

/** An object that takes over the state of a newer copy of itself. */
public interface Updatable {
	/** @return whether anything changed */
	boolean update(Object newValue);
}
