/*
 * The checked exception of the platform service: it is thrown when the platform cannot answer a
 * request about the system, and keeps the fault that caused it.
 */
package com.welvera.osgi.fw.services.platform.exception;

/**
 * Thrown when the platform cannot answer a request about the system.
 */
public class PlatformException extends Exception {

	/**
	 * Serialization version of this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create the exception.
	 *
	 * @param message
	 *            - What the platform could not do.
	 * @param cause
	 *            - The fault that caused it.
	 */
	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}
}
