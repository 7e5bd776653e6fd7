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
	private final List<Object> errors;
	private final Object tag;

	public Result(T value, Object tag) {
		this.value = value;
		this.error = null;
		this.errors = Collections.emptyList();
		this.tag = tag;
	}

	public Result(Throwable error, List<?> errors, Object tag) {
		this.value = null;
		this.error = error;
		this.errors = errors != null ? Collections.<Object>unmodifiableList(errors) : Collections.emptyList();
		this.tag = tag;
	}

	public boolean isError() {
		return error != null;
	}

	public boolean hasError() {
		return isError();
	}

	public boolean isFailure() {
		return isError();
	}

	public Throwable getError() {
		return error;
	}

	public Throwable error() {
		return error;
	}

	public T getValue() {
		return value;
	}

	public T getData() {
		return value;
	}

	public T value() {
		return value;
	}

	public List<Object> errors() {
		return errors;
	}

	public List<Object> getErrorInfo() {
		return errors;
	}

	public List<Object> getCallingStack() {
		return errors;
	}

	public List<Object> getSource() {
		return errors;
	}

	public List<Object> getRequestInfo() {
		return errors;
	}

	public Object tag() {
		return tag;
	}

	public Object getTag() {
		return tag;
	}

	public Object getCode() {
		return tag;
	}

	public Object getDetails() {
		return tag;
	}
}
