package common;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of an asynchronous call: either a value or an error with the calling stack, plus a
 * tag identifying the request (often the id it was made for).
 */
public class Result<T> {

	private final T value;
	private final Throwable error;
	private final List<Object> callingStack;
	private final Object tag;

	public Result(T value, Object tag) {
		this.value = value;
		this.error = null;
		this.callingStack = Collections.emptyList();
		this.tag = tag;
	}

	public Result(Throwable error, List<?> callingStack, Object tag) {
		this.value = null;
		this.error = error;
		// A null stack becomes empty. A given list is wrapped read-only, so later changes by its
		// owner still show through.
		this.callingStack = callingStack != null ? Collections.<Object>unmodifiableList(callingStack) : Collections.emptyList();
		this.tag = tag;
	}

	/**
	 * Decided by the error alone, so a value result is never an error, even when its value is
	 * null.
	 */
	public boolean isError() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public T getValue() {
		return value;
	}

	public List<Object> getCallingStack() {
		return callingStack;
	}

	public Object getTag() {
		return tag;
	}
}
