/*
 * Carries an HTTP status code alongside the message, with -1 meaning no code;
 * Companion.fromMessage recovers both from a single string.
 */
package com.talratia.services;

import kotlin.text.Regex;

public final class HttpException extends Exception {
	private final int code;
	public static final Companion companion = new Companion();

	public final int getCode() {
		return this.code;
	}

	public HttpException(String message, int code) {
		super(message);
		this.code = code;
	}

	public static final class Companion {
		// Splits a message ending in " (NNN)" into its text and numeric code
		public final HttpException fromMessage(String fullMessage) {
			if ((new Regex(".* \\(\\d{3}\\)")).matches(fullMessage)) {
				// Example: "Not Found (404)" has length 15, so the message is characters 0 to 8,
				// "Not Found", and the code is characters 11 to 13, "404". Text that does not end
				// in this form, or that has a line break (which ".*" does not cross), keeps the
				// whole string with code -1.
				int length = fullMessage.length();
				String message = fullMessage.substring(0, length - 6);
				String codeText = fullMessage.substring(length - 4, length - 1);
				int code = Integer.parseInt(codeText);
				return new HttpException(message, code);
			}
			return new HttpException(fullMessage, -1);
		}

		private Companion() {
		}
	}
}
