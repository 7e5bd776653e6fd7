package common;

/** Receives the result of an asynchronous call. */
public interface ResultCallback<T> {
	/**
	 * Gets both outcomes; check isError before reading the value.
	 */
	void onResult(Result<T> result);
}
