package tracking;

/** Notified when the observed object has changed. */
public interface ChangeListener {
	/**
	 * Carries no detail; the listener reads the new state itself.
	 */
	void onChanged();
}
