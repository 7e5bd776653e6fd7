/*
 * Carries either a value or an exception, depending on which constructor is used; the field that
 * is not set stays null.
 */
package app.booking;

public final class Outcome<T> {

	public Outcome(Exception error) {
		this.error = error;
	}

	public Outcome(T value) {
		this.value = value;
	}

	private T value;

	private Exception error;

	/**
	 * @return the error
	 */
	public final Exception getError() {
		return error;
	}

	/**
	 * @return the data
	 */
	public final T getValue() {
		return value;
	}

}
